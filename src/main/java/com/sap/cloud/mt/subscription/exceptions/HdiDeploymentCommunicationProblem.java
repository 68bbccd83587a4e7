/*
 * Checked exception built from a message, a cause, or both, each passed unchanged to Exception;
 * unlike most exceptions here it does not suppress the serial warning.
 */
package com.sap.cloud.mt.subscription.exceptions;

public class HdiDeploymentCommunicationProblem extends Exception {

  public HdiDeploymentCommunicationProblem(String msg) {
    super(msg);
  }

  public HdiDeploymentCommunicationProblem(Throwable cause) {
    super(cause);
  }

  public HdiDeploymentCommunicationProblem(String msg, Throwable cause) {
    super(msg, cause);
  }
  
}
