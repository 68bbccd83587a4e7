/*
 * Stand-in for the InternalException of an outside tools library that is not fetched: a call could
 * not be made at all, for example because its destination is unknown or the connection failed.
 */
package com.sap.cloud.mt.tools.exception;

public class InternalException extends Exception {
    private static final long serialVersionUID = 1L;

    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
