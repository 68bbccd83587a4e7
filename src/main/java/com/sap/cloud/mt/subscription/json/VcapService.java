/*
 * Service map with hana entries and user-provided entries; the latter use the JSON key
 * user-provided and are omitted when null.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VcapService {

  public Hana[] hana;
  
  @JsonProperty("user-provided")
  @JsonInclude(Include.NON_NULL)
  public UserProvidedSchema[] user_provided;

}
