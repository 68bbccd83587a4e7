package com.sap.cloud.mt.subscription.exits;

import java.util.List;

/**
 * Both hooks default to no-ops, so implementers override only what they need.
 */
public interface InitDbExit {
  

  /**
   * Called before the deployment of the HDI-Container
   * @param tenants that will be deployed
   */
  default void onBeforeInitDb(List<String> tenants) {
  }
  
  /**
   * Called after the deployment of the HDI-Container
   * @param wasSuccessful whether the deployment succeeded
   */
  default void onAfterInitDb(Boolean wasSuccessful) {
  }

}
