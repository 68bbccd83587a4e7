/*
 * Exit whose default onGetDependencies returns a new empty mutable list, so an implementer
 * overrides it only when the application declares dependencies.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.ApplicationDependency;

import java.util.ArrayList;
import java.util.List;

public interface DependencyExit {
  
  /**
   * Returns the applications this application depends on
   */
  default List<ApplicationDependency> onGetDependencies() { 
   return new ArrayList<ApplicationDependency>(); 
  }
}
