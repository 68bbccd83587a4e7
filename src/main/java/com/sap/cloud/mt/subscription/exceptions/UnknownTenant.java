/*
 * Checked exception from a message, or from a cause plus message; the second constructor takes the
 * cause first but passes (msg, t) to Exception.
 */
package com.sap.cloud.mt.subscription.exceptions;

@SuppressWarnings("serial")
public class UnknownTenant extends Exception {

  public UnknownTenant(String msg) {
    super(msg);
  }

  public UnknownTenant(Throwable t, String msg) {
    super(msg, t);
  }

}
