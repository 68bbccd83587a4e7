/*
 * Callback given a tenant id and subscription payload that returns InstanceCreationOptions from
 * the instance manager client and may throw InternalError to report failure.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

@FunctionalInterface
public interface BeforeSubscribeMethod{
  InstanceCreationOptions call(String tenantId, SubscriptionPayload subscriptionPayload) throws InternalError;
}
