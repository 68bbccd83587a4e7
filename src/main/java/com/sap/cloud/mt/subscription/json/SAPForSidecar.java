/*
 * Holds the managedHana section, which Jackson reads and writes under the JSON key
 * service-manager, omitting it when null and ignoring unknown keys.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SAPForSidecar {

  @JsonProperty("service-manager")
  @JsonInclude(Include.NON_NULL)
  public ManagedHanaForSidecar managedHana;
  
}
