/*
 * Callback given a tenant id and delete payload; it returns a boxed Boolean, so null is also a
 * possible result.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.DeletePayload;

@FunctionalInterface
public interface BeforeUnSubscribeMethod{
  /**
   * @return false aborts unsubscribe
   */
  Boolean call(String tenantId, DeletePayload deletePayload);
}
