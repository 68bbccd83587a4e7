package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the payloads of a tenant's lifecycle: the request's JSON as a map.
 */
public abstract class AbstractTenantLcmPayload {

  protected final Map<String, Object> map = new HashMap<>();

  protected AbstractTenantLcmPayload() {
  }

  /**
   * Copies the top level of jsonMap; a null map gives an empty payload.
   */
  protected AbstractTenantLcmPayload(Map<String, Object> jsonMap) {
    if (jsonMap != null) {
      map.putAll(jsonMap);
    }
    fillAttributesFromMap();
  }

  @JsonAnyGetter
  public Map<String, Object> getMap() {
    return map;
  }

  @JsonAnySetter
  public void put(String key, Object value) {
    map.put(key, value);
    fillAttributesFromMap();
  }

  /**
   * Sets the attributes a subclass keeps beside the map from the map's entries.
   */
  public void fillAttributesFromMap() {
    // the base class keeps no attributes beside the map
  }
}
