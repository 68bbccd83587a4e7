/*
 * Stand-in for the ServiceException of an outside tools library that is not fetched: the called
 * service answered with a return code the caller refused. The cause is the exception the caller's
 * return code checker built.
 */
package com.sap.cloud.mt.tools.exception;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
