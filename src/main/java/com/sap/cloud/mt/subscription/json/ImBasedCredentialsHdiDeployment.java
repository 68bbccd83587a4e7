/*
 * Flat credential record whose ten string fields all default to empty strings, so none is null
 * unless a caller sets it so.
 */
package com.sap.cloud.mt.subscription.json;

public class ImBasedCredentialsHdiDeployment {

  public String host = "";
  public String port = "";
  public String driver = "";
  public String url = "";
  public String schema = "";
  public String hdi_user = "";
  public String hdi_password = "";
  public String user = "";
  public String password = "";
  public String certificate = "";
}
