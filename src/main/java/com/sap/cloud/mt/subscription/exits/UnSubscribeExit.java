package com.sap.cloud.mt.subscription.exits;

/**
 * Marks that the application handles unsubscriptions; the Subscribers are not built without it.
 */
public interface UnSubscribeExit {
}
