/*
 * Exit whose default onCallDynamicHdiDeployment returns a new empty list, so no user-provided
 * schemas are supplied unless an implementer overrides it.
 */
package com.sap.cloud.mt.subscription.exits;

import com.sap.cloud.mt.subscription.json.UserProvidedSchema;

import java.util.ArrayList;
import java.util.List;

public interface UserProvidedSchemasExit {
  
  /**
   * The list of user-provided Schemas
   */
  default List<UserProvidedSchema> onCallDynamicHdiDeployment() {
    return new ArrayList<UserProvidedSchema>();
  }
}
