/*
 * Stand-in for the AsyncCallResult of an outside tools library that is not fetched: the outcome of
 * an asynchronous job, ok or failed with an exception.
 */
package com.sap.cloud.mt.tools.api;

public class AsyncCallResult {
    private final Exception exception;

    /** A failed result. A null exception gives an ok result. */
    public AsyncCallResult(Exception exception) {
        this.exception = exception;
    }

    public static AsyncCallResult createOk() {
        return new AsyncCallResult(null);
    }

    public boolean isOk() {
        return exception == null;
    }

    public boolean isNotOk() {
        return !isOk();
    }

    /** The reason of the failure, null when ok. */
    public Exception getException() {
        return exception;
    }
}
