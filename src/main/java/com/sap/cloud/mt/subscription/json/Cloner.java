package com.sap.cloud.mt.subscription.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deep copies of payloads, handed to exits so that they can't change the caller's payload. A null
 * payload stays null.
 */
public class Cloner {

  private Cloner() {
  }

  public static SubscriptionPayload clone(SubscriptionPayload payload) {
    return payload == null ? null : new SubscriptionPayload(copyMap(payload.getMap()));
  }

  public static DeletePayload clone(DeletePayload payload) {
    return payload == null ? null : new DeletePayload(copyMap(payload.getMap()));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> copyMap(Map<String, Object> map) {
    Map<String, Object> copy = new HashMap<>();
    map.forEach((key, value) -> copy.put(key, copyValue(value)));
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object copyValue(Object value) {
    if (value instanceof Map) {
      return copyMap((Map<String, Object>) value);
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      ((List<Object>) value).forEach(v -> copy.add(copyValue(v)));
      return copy;
    }
    // strings, numbers and booleans can't be changed
    return value;
  }
}
