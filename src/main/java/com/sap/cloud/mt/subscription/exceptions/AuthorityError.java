package com.sap.cloud.mt.subscription.exceptions;

/**
 * The caller is not authorized to call this service for this tenant.
 */
@SuppressWarnings("serial")
public class AuthorityError extends Exception {

  public AuthorityError(String msg) {
    super(msg);
  }

  /**
   * Message becomes cause.toString(), or null when cause is null.
   */
  public AuthorityError(Throwable cause) {
    super(cause);
  }

}
