package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Subscribe data POJO to hold sidecars subscription post response
 */
@Deprecated(forRemoval = true, since = "3.0.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidecarSubscriptionPayload extends SubscriptionPayload {
	
	public String _applicationUrlFromJava_;
	/**
	 * Left out of the serialized JSON while unset.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public ApplicationForSidecar _application_;
	
	public SidecarSubscriptionPayload() {
		eventType = "CREATE";
	}
	
	// Constructed from a subscription payload; event type defaults to CREATE
	public SidecarSubscriptionPayload(SubscriptionPayload subscriptionPayload) {
		if(subscriptionPayload != null) {
			map.putAll(subscriptionPayload.getMap());
		}
		fillAttributesFromMap();
		// Checked after the attributes are filled, so a missing or blank event type from the
		// source becomes CREATE and a non-blank one is kept.
		if(this.eventType == null || this.eventType.isBlank())
		{
			this.eventType = "CREATE";
		}
	}

}
