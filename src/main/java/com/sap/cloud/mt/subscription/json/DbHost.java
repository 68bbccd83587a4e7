/*
 * Host and port pair, defaulting to port 0 and an empty host.
 */
package com.sap.cloud.mt.subscription.json;

public class DbHost {
  public Integer port = 0;
  public String host = "";
}
