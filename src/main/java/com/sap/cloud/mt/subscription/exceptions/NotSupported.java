/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.sap.cloud.mt.subscription.exceptions;

@SuppressWarnings("serial")
public class NotSupported extends Exception {

  public NotSupported(String msg) {
    super(msg);
  }

}
