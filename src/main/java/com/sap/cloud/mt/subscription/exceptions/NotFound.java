package com.sap.cloud.mt.subscription.exceptions;

/**
 * Something that was requested was not found.
 */
@SuppressWarnings("serial")
public class NotFound extends Exception {

  public NotFound(String msg) {
    super(msg);
  }

  /**
   * Message defaults to the cause's toString(), or null without a cause.
   */
  public NotFound(Throwable t) {
    super(t);
  }

}
