package com.sap.cloud.mt.subscription.json;

/**
 * Upgrade payload of the sidecar
 */
public class SidecarUpgradePayload {

  /**
   * tenants defaults to null; autoUndeploy defaults to false when absent.
   */
  public String[] tenants;

  /**
   * If set the old app version should be undeployed
   * after the last tenant of this version was
   * migrated to the next version.
   */
  public boolean autoUndeploy;
  
 }
