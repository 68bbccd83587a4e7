/*
 * Binding parameters are a plain string-keyed map; a null source map yields an empty instance.
 */
package com.sap.cloud.mt.subscription;

import java.util.HashMap;
import java.util.Map;

public class BindingParameters extends HashMap<String,Object> {
  
  public BindingParameters() {
  }

  public BindingParameters(Map<String, ?> props) {
    super(props != null ? props : new HashMap<>());
  }
}
