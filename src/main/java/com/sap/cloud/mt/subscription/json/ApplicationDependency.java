package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Dependency on another application; appName and appId are deprecated in favor of xsappname
 *
 */
public class ApplicationDependency {

  /**
   * Each null field is left out of the JSON, so only the identifiers that are set are written.
   */
  @JsonInclude(Include.NON_NULL)
  public String xsappname;  // name in xs-security.json of the application you depend on
  
  @Deprecated
  @JsonInclude(Include.NON_NULL)
  public String appId;
  
  @Deprecated
  @JsonInclude(Include.NON_NULL)
  public String appName;

}
