/*
 * Record pairing a tenant id, id and status with its credentials.
 */
package com.sap.cloud.mt.subscription.json;

public class ImBasedHdiDeploymentPayload {

  public String tenant_id;
  public String id;
  public String status;
  public ImBasedCredentialsHdiDeployment credentials;

}
