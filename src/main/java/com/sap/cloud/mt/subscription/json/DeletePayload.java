/*
 * Deletion payload that only forwards its empty and map-based constructors to
 * AbstractTenantLcmPayload, ignoring unknown JSON keys.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeletePayload extends AbstractTenantLcmPayload{

  public DeletePayload() {
    super();
  }

  public DeletePayload(Map<String, Object> jsonMap) {
    super(jsonMap);
  }

}
