/*
 * Checked exception built from a message, a cause, or both; each constructor passes its arguments
 * unchanged to Exception.
 */
package com.sap.cloud.mt.subscription.exceptions;

@SuppressWarnings("serial")
public class CommunicationProblem extends Exception {

  public CommunicationProblem(String msg) {
    super(msg);
  }

  public CommunicationProblem(Throwable cause) {
    super(cause);
  }

  public CommunicationProblem(String msg, Throwable cause) {
    super(msg, cause);
  }
  
}
