package com.sap.cloud.mt.subscription;

/** Represents an operation that accepts no input argument and returns no result. Unlike most other
 * functional interfaces, this may throw an Exception.
 * It's the consumer equivalent of {@link SupplierWithException}.
 * */
@FunctionalInterface
public interface ConsumerWithException {
    /**
     * This method represents the operation which throws an Exception.
     *
     * @throws Exception the error
     */
    void accept() throws Exception;
}
