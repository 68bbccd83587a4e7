package com.sap.cloud.mt.subscription.exceptions;

/**
 * The important information is in the message. The cause is best handled by just showing its message.
 */
@SuppressWarnings("serial")
public class CommunicationError extends Exception {

  public CommunicationError(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Detail message becomes cause.toString(), so getMessage still shows the cause's text.
   */
  public CommunicationError(Throwable cause) {
    super(cause);
  }

}
