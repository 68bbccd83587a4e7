/*
 * Reads tenant and application fields out of a raw SMS subscription payload map, giving an empty
 * string when a key is missing. Subaccount, global account and subdomain come from the nested
 * subscriber map, the app name from the nested rootApplication map, and the event type from the
 * top level. The constructor keeps the map reference, so later changes to the map show up in every
 * getter.
 */
package com.sap.cloud.mt.subscription;

import java.util.Map;

/**
 * This class is the specialized SubscriptionPayloadAccess class for the SMS subscription payload.
 */
public class SubscriptionPayloadAccessForSMS implements SubscriptionPayloadAccess
{
    public final static String SUBSCRIBER = "subscriber";
    public final static String GLOBAL_ACCOUNT_ID = "globalAccountId";
    public final static String SUBACCOUNT_ID = "subaccountId";
    public final static String ROOT_APPLICATION = "rootApplication";
    public final static String APP_NAME = "appName";

    public final static String EVENT_TYPE = "eventType";
    public final static String SUBACCOUNT_SUBDOMAIN = "subaccountSubdomain";

    /** The original SMS subscription payload. */
    private final Map<String, Object> payload;

    @SuppressWarnings("WeakerAccess")
    public
    SubscriptionPayloadAccessForSMS(Map<String, Object> payload)
    {
        // A null payload makes every getter throw a NullPointerException on its first containsKey
        // call.
        this.payload = payload;
    }

    @Override
    public
    String getGlobalAccountId()
    {
        if (this.payload.containsKey(SUBSCRIBER)) {
            @SuppressWarnings("unchecked")
            final
            Map<String, Object> subscriber = (Map<String, Object>) this.payload.get(SUBSCRIBER);
            // The empty-string default applies only to an absent key; {"subscriber":
            // {"globalAccountId": null}} returns null.
            return subscriber.containsKey(GLOBAL_ACCOUNT_ID) ? (String) subscriber.get(GLOBAL_ACCOUNT_ID) : "";
        }
        return "";
    }

    @Override
    public
    String getSubAccountId()
    {
        if (this.payload.containsKey(SUBSCRIBER)) {
            @SuppressWarnings("unchecked")
            final
            Map<String, Object> subscriber = (Map<String, Object>) this.payload.get(SUBSCRIBER);
            return subscriber.containsKey(SUBACCOUNT_ID) ? (String) subscriber.get(SUBACCOUNT_ID) : "";
        }
        return "";
    }

    @Override
    public
    String getApplicationName()
    {
        if (this.payload.containsKey(ROOT_APPLICATION)) {
            @SuppressWarnings("unchecked")
            final
            Map<String, Object> rootApplication = (Map<String, Object>) this.payload.get(ROOT_APPLICATION);
            // The same rule as the subscriber lookups holds here: a missing "rootApplication" or
            // "appName" yields "", and a present null yields null.
            return rootApplication.containsKey(APP_NAME) ? (String) rootApplication.get(APP_NAME) : "";
        }
        return "";
    }

    @Override
    public
    String getSubDomain()
    {
        if (this.payload.containsKey(SUBSCRIBER)) {
            @SuppressWarnings("unchecked")
            final
            Map<String, Object> subscriber = (Map<String, Object>) this.payload.get(SUBSCRIBER);
            return subscriber.containsKey(SUBACCOUNT_SUBDOMAIN) ? (String) subscriber.get(SUBACCOUNT_SUBDOMAIN) : "";
        }
        return "";
    }

    @Override
    public
    String getEventType()
    {
        // The event type is the only field read straight from the top-level payload, with no
        // nested map.
        return this.payload.containsKey(EVENT_TYPE) ? (String) this.payload.get(EVENT_TYPE) : "";
    }
}
