/*
 * JSON reply holding only guid; any other keys are ignored when reading.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AsyncDeploymentReturn {

    public String guid;
}
