/*
 * Callback given a tenant id and its delete payload; returns nothing.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.DeletePayload;

@FunctionalInterface
public interface AfterUnSubscribeMethod {
  void call(String tenantId, DeletePayload payload);
}
