package com.sap.cloud.mt.subscription.exceptions;

/**
 * Something went wrong inside the library or in a service it calls.
 */
@SuppressWarnings("serial")
public class InternalError extends Exception {

  public InternalError(String msg) {
    super(msg);
  }

  public InternalError(Throwable cause) {
    super(cause);
  }

  public InternalError(String msg, Throwable cause) {
    super(msg, cause);
  }

}
