/*
 * Credential fields for a user-provided schema, each string defaulting to empty, with tags preset
 * to a single hana entry.
 */
package com.sap.cloud.mt.subscription.json;

public class UserProvidedSchemaCredentials {

  public String schema = "";
  public String password = "";
  public String hdi_password = ""; 
  public String driver = "";
  public String port = "";
  public String host = "";
  public String user = "";
  public String certificate = "";
  public String[] tags = { "hana" };
  
}
