package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON representation object for a callback to SaaS provider after subscription/post from sidecar
 */
@Deprecated(forRemoval = true, since = "3.0.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidecarSubscribeCallBackPayload {

	public String status;
	public String message;
	public String subscriptionUrl;
	public String saasCallbackUrl;
	public String tenantId;
	/**
	 * Deserialized as the sidecar subscription type, whose own annotation also ignores unknown
	 * JSON properties.
	 */
	public SidecarSubscriptionPayload saasRequestPayload;

}
