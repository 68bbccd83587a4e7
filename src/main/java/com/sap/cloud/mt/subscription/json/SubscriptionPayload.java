/*
 * A subscription payload that keeps the request's JSON map and mirrors its eventType entry in a
 * field.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SubscriptionPayload extends AbstractTenantLcmPayload {

  protected String eventType;

  public SubscriptionPayload() {
    super();
  }

  public SubscriptionPayload(Map<String, Object> jsonMap) {
    super(jsonMap);
  }

  @Override
  public void fillAttributesFromMap() {
    // Runs again on every put, so eventType follows the latest map value; a missing key gives
    // null.
    eventType = (String) map.get("eventType");
  }
}
