/*
 * Credential block of JSON fields; every string starts as an empty string rather than null, while
 * db_hosts has no default and stays null until set.
 */
package com.sap.cloud.mt.subscription.json;

public class Credentials {

  //hard set min values
  public String schema = "";
  public String driver = "";
  public String port = "";
  public String host = "";
  public DbHost[] db_hosts;
  public String user = "";
  public String password = "";
  public String hdi_user = "";
  public String hdi_password = "";
  public String url = "";
  public String certificate = "";
}
