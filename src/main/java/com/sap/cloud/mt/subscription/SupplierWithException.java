package com.sap.cloud.mt.subscription;

/**
 * Like a supplier, but get may throw a checked Exception.
 */
@FunctionalInterface
public interface SupplierWithException<T> {
    /**
     * Gets a result.
     *
     * @return a result
     * @throws Exception if an error occured
     */
    T get() throws Exception;
}
