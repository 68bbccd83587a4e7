package com.sap.cloud.mt.subscription;

import java.util.Map;

/**
 * Read access to the fields of a subscription payload.
 */
public interface SubscriptionPayloadAccess
{
    /**
     * @param payload the subscription payload as a map
     * @return the access for the payload of the SaaS registry
     */
    static SubscriptionPayloadAccess create(Map<String, Object> payload)
    {
        return new SubscriptionPayloadAccessForSMS(payload);
    }

    String getGlobalAccountId();

    String getSubAccountId();

    String getApplicationName();

    String getSubDomain();

    String getEventType();
}
