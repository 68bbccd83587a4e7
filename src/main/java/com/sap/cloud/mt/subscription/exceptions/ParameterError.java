/*
 * Checked exception built from either a message or a wrapped cause, each passed to Exception.
 */
package com.sap.cloud.mt.subscription.exceptions;

@SuppressWarnings("serial")
public class ParameterError extends Exception {

  public ParameterError(String msg) {
    super(msg);
  }

  public ParameterError(Throwable cause) {
    super(cause);
  }

}
