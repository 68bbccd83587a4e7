/*
 * User-provided service entry; label defaults to user-provided and both arrays start empty rather
 * than null, while credentials stays null.
 */
package com.sap.cloud.mt.subscription.json;

public class UserProvidedSchema {

  public UserProvidedSchemaCredentials credentials;
  public String syslog_drain_url = "";
  public String name = "";
  public String[] volume_mounts = new String[0];
  public String label = "user-provided";
  public String[] tags = new String[0];
  
}
