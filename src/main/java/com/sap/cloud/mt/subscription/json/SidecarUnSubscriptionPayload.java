package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unsubscribe data POJO to hold sidecars un-subscription post response
 */
@Deprecated(forRemoval = true, since = "3.0.0")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidecarUnSubscriptionPayload extends DeletePayload {
	
	public SidecarUnSubscriptionPayload() {
		
	}
	
	// Constructed from an un-subscription payload
	public SidecarUnSubscriptionPayload(DeletePayload unsubscriptionPayload) {
		// A null source skips both the copy and fillAttributesFromMap, leaving the payload as the
		// no-arg constructor would.
		if(unsubscriptionPayload != null) {
			map.putAll(unsubscriptionPayload.getMap());
			fillAttributesFromMap();
		}
	}

}
