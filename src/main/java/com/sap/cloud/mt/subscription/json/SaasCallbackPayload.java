/*
 * Callback reply in which status has no NON_NULL rule, while message and subscriptionUrl are
 * omitted when null.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

public class SaasCallbackPayload {

  public String status;

  @JsonInclude(Include.NON_NULL)
  public String message;

  @JsonInclude(Include.NON_NULL)
  public String subscriptionUrl;
}
