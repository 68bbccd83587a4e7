package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON representation object for a callback to SaaS provider after un-subscription from sidecar
 */
@Deprecated(forRemoval = true, since = "3.0.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidecarUnSubscribeCallBackPayload {

	public String status;
	public String message;
	public String saasCallbackUrl;
	public String tenantId;
	/**
	 * Typed as the sidecar un-subscription payload, whose annotation ignores unknown JSON
	 * properties in it.
	 */
	public SidecarUnSubscriptionPayload saasRequestPayload;

}
