/*
 * Optional provisioning and binding parameters as free-form JSON objects; each map is omitted from
 * output when null, and unknown keys are ignored on reading.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ManagedHanaForSidecar {
  
  @JsonInclude(Include.NON_NULL)
  public Map<String, Object> provisioning_parameters;
  @JsonInclude(Include.NON_NULL)
  public Map<String, Object> binding_parameters;
}
