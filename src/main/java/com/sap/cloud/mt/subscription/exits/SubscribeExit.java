package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.net.URL;

/**
 * Gives the application URL of a subscribed tenant. Both methods may return null, then the URL is
 * built from the configuration.
 */
public interface SubscribeExit {

  /**
   * @return a URL that overrides all others, or null
   */
  default URL uiURL() {
    return null;
  }

  /**
   * @param subscriptionPayload a copy of the subscription payload
   * @return the application URL for this payload, or null
   */
  default URL uiURL(SubscriptionPayload subscriptionPayload) {
    return null;
  }
}
