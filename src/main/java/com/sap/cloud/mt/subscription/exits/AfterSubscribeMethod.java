/*
 * Callback given a tenant id, its subscription payload and a success flag; returns nothing.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

@FunctionalInterface
public interface AfterSubscribeMethod {
  void call(String tenantId, SubscriptionPayload payload, boolean success);
}
