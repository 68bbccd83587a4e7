/*
 * JSON wrapper holding only the sap section; unknown keys are ignored on reading, and a null sap
 * is left out when writing.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ApplicationForSidecar {
  @JsonInclude(Include.NON_NULL)
  public SAPForSidecar sap;
}
