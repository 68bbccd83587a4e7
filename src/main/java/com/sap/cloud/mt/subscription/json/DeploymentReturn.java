/*
 * Deployer result with messages, exit code, log lines and status; unknown JSON keys are ignored
 * and every field starts as null.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Message from Deployer
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeploymentReturn {

  public DeploymentMessage[] messages;
  public Integer exitCode;
  public String[] dynamic_deployer_log;
  public String status = null;
}
