/*
 * HANA service entry whose label, tags and plan have fixed defaults; name starts empty and
 * credentials null.
 */
package com.sap.cloud.mt.subscription.json;

public class Hana {

  public String name = ""; 
  public String label = "hana";
  public String[] tags = { "hana", "database", "relational" };
  public String plan = "hdi-shared";
  public Credentials credentials;
}
