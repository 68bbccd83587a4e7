package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.json.Cloner;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Tools for checking the tenant id format, creating a subscription payload from the options, etc.
 */
public class Tools {

    /**
     * Matches one or more ASCII letters, digits, underscores or hyphens. The anchors force a
     * whole-string match, so an empty id or one containing a dot, slash or space is rejected.
     */
    public static final String SECURE_CHARS = "^[_a-zA-Z0-9\\-]+$";

    /**
     * Shared by all callers through getObjectMapper and lazyJson. A Jackson ObjectMapper is
     * thread-safe for reading and writing only as long as nobody reconfigures it after first use.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String TENANT_SUCCESSFULLY_SUBSCRIBED_NO_APPLICATION_URL_PROVIDED = "tenant successfully subscribed - no application URL provided";
    public static final String ADDITIONAL_INFO_FOR_SM = "_";

    public static final String EVENT_TYPE = "eventType";

    // private constructor
    private Tools(){}

    /**
     * ensure the tenant id is no technical container and contains only allowed characters.
     *
     * @param tenant the tenant id
     * @throws ParameterError when some parameters are not as expected
     */
    public static void checkExternalTenantId(String tenant) throws ParameterError {

        if (!FilterTenants.realTenants().test(tenant)) {
            // The technical container check runs before the character check, so a reserved name
            // made of legal characters still fails with this message.
            throw new ParameterError("Tenant Id is identical to a technical container");
        }

        checkTenantIdCharacters(tenant);
    }

    /**
     * ensure the list consists of valid tenant ids.
     *
     * @param tenants the tenants
     * @throws ParameterError when a tenant is not valid
     */
    public static void checkExternalTenantIds(List<String> tenants) throws ParameterError {
        // Validation stops at the first invalid id; an empty list passes.
        for (String tenant : tenants) {
            checkExternalTenantId(tenant);
        }
    }

    /**
     * check the tenant id for forbidden characters.
     *
     * @param tenant the tenant id
     * @throws ParameterError when the tenant id contains special chars
     */
    public static void checkTenantIdCharacters(String tenant) throws ParameterError {
        // A null id throws NullPointerException here instead of ParameterError.
        if (!tenant.matches(SECURE_CHARS)) {
            throw new ParameterError("Tenant id contains forbidden characters");
        }
    }

    public static ObjectMapper getObjectMapper() { return objectMapper; }

    /**
     * Wait for the given time.
     *
     * @param waitTime the wait time
     */
    public static void waitSomeTime(Duration waitTime) {
        try {
            // On interrupt the method returns early and normally, restoring the flag so callers in
            // a polling loop can still see it.
            Thread.sleep(waitTime.toMillis());
        } catch (InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get the application url for the subscribed tenant.
     *
     * @param subscriptionPayload the json originating from subscription manager
     * @param overrideSupplier  supplier of the URL; if it returns null, the mapping function is used
     * @param subscriptionPayloadToUrlFunction function to map a copy of the payload to an app URL
     * @param baseUiUrl  base ui url from the configuration
     * @param urlSeparator the separator in the UI URL
     * @return the URL
     * @throws InternalError if the UI url couldn't be determined
     */
    public static String getApplicationUrl(
            SubscriptionPayload subscriptionPayload,
            Supplier<URL> overrideSupplier,
            Function<SubscriptionPayload, URL> subscriptionPayloadToUrlFunction,
            String baseUiUrl,
            String urlSeparator)
                    throws InternalError {

        // A missing payload or a blank subdomain yields the fallback text before the exits are
        // asked for a URL.
        if(subscriptionPayload == null) {
            return TENANT_SUCCESSFULLY_SUBSCRIBED_NO_APPLICATION_URL_PROVIDED;
        }
        SubscriptionPayloadAccess payloadAccess = SubscriptionPayloadAccess.create(subscriptionPayload.getMap());

        if( StringUtils.isBlank(payloadAccess.getSubDomain())) {
            return TENANT_SUCCESSFULLY_SUBSCRIBED_NO_APPLICATION_URL_PROVIDED;
        }

        // Precedence is: override supplier, then mapping function, then the URL built from
        // subdomain and configuration, then the fallback text.
        URL result = overrideSupplier.get();

        if( result == null ) {
            result = subscriptionPayloadToUrlFunction.apply(Cloner.clone(subscriptionPayload)); // no side effects
        }

        String appUrl = result != null ? result.toExternalForm() : null;

        // build the url from the subdomain
        if( appUrl == null ) {
            // Throws InternalError if only one of baseUiUrl and urlSeparator is set. If neither is
            // set, the empty result becomes the fallback text below.
            appUrl = UiUrlCreator.createUrl(  payloadAccess.getSubDomain(), baseUiUrl, urlSeparator);
        }

        if( StringUtils.isBlank(appUrl) ) {
            appUrl = TENANT_SUCCESSFULLY_SUBSCRIBED_NO_APPLICATION_URL_PROVIDED;
        }
        return appUrl;
    }

    /**
     * getSubscriptionPayloadForSidecar.
     *
     * @param subscriptionPayload subscriptionPayload
     * @param serviceCreateOptions service create options
     * @return Map containing the creation parameters from the service create options
     */
    public static Map<String,Object> getSubscriptionPayloadForSidecar(
                SubscriptionPayload subscriptionPayload,
                ServiceCreateOptions serviceCreateOptions)
    {
        // The payload map is copied one level deep, so top-level additions here never change the
        // payload, but nested maps are shared.
        Map<String,Object> lahp = new HashMap<>(); // local additions with higher priority

        // add properties, do NOT mix up payload and SubscriptionPayloadAccess
        lahp.putAll(subscriptionPayload.getMap());

        // A missing or blank event type defaults to "CREATE"; a non-string value fails with
        // ClassCastException.
        if(StringUtils.isBlank((String) lahp.get(Tools.EVENT_TYPE))) {
            lahp.put(Tools.EVENT_TYPE,"CREATE");
        }

        // copy provisioning and binding parameters from ServiceCreateOptions
        boolean existProvParams = false;
        boolean existBindParams = false;

        // handle create parameters
        if(null != serviceCreateOptions)
        {
            if( null != serviceCreateOptions.getProvisioningParameters() && ! serviceCreateOptions.getProvisioningParameters().isEmpty())
            {
                existProvParams = true;
            }
            if( null != serviceCreateOptions.getBindingParameters() && ! serviceCreateOptions.getBindingParameters().isEmpty())
            {
                existBindParams = true;
            }
        }

        // Only non-null, non-empty parameters are added, as {"_application_": {"sap":
        // {"service-manager": {"provisioning_parameters": ..., "binding_parameters": ...}}}}. This
        // replaces any "_application_" entry taken from the payload.
        if(existProvParams || existBindParams)
        {
            HashMap<String,Object>  application = new HashMap<String,Object>();
            lahp.put("_application_", application);

            HashMap<String,Object> sap = new HashMap<String,Object>();
            application.put("sap",sap);

            HashMap<String,Object> serviceManager = new HashMap<String,Object>();
            sap.put("service-manager",serviceManager);

            if(existProvParams)
            {
                serviceManager.put("provisioning_parameters", serviceCreateOptions.getProvisioningParameters());
            }
            if(existBindParams)
            {
                serviceManager.put("binding_parameters", serviceCreateOptions.getBindingParameters());
            }
        }

        return lahp;
    }

    /**
     * Payload
     *
     * @param subscriptionPayload subscriptionPayload
     * @param serviceCreateOptions serviceCreateOptions
     * @return provisioningServicePayload
     */
    public static Map<String,Object> getProvisioningServicePayload(
            SubscriptionPayload subscriptionPayload,
            ServiceCreateOptions serviceCreateOptions)
    {
        Map<String,Object> lahp = new HashMap<>(); // local additions with higher priority

        // add properties, do NOT mix up payload and SubscriptionPayloadAccess
        lahp.putAll(subscriptionPayload.getMap());

        // copy provisioning and binding parameters from ServiceCreateOptions
        boolean existProvParams = false;
        boolean existBindParams = false;

        // handle create parameters
        if(null != serviceCreateOptions)
        {
            if( null != serviceCreateOptions.getProvisioningParameters() && ! serviceCreateOptions.getProvisioningParameters().isEmpty())
            {
                existProvParams = true;
            }
            if( null != serviceCreateOptions.getBindingParameters() && ! serviceCreateOptions.getBindingParameters().isEmpty())
            {
                existBindParams = true;
            }
        }

        // Follows the same rule as the sidecar variant, but nests under {"_": {"hdi": {"create":
        // ..., "bind": ...}}} and sets no event type default.
        if(existProvParams || existBindParams)
        {
            HashMap<String,Object> hdi = new HashMap<String,Object>();
            HashMap<String,Object> additionalInfoForSM = new HashMap<String,Object>();
            lahp.put(Tools.ADDITIONAL_INFO_FOR_SM, additionalInfoForSM);
            additionalInfoForSM.put("hdi", hdi);

            if(existProvParams)
            {
                hdi.put("create", serviceCreateOptions.getProvisioningParameters());
            }
            if(existBindParams)
            {
                hdi.put("bind", serviceCreateOptions.getBindingParameters());
            }
        }

        return lahp;
    }

    /**
     * lazyJson delays the specified callable to only execute at toString() time and serializes the result to JSON.
     * This is useful to avoid slowdowns in case of logger.fatal("...." + objectMapper.writeValueAsString(complex)),
     * where the second part of the string gets always evaluated (also if the logger.fatal is not enabled).
     *
     * Usage (note braces):
     * logger.fatal("..." + lazyJson(() -> { return complexJsonStillAsJavaObject; }));
     *
     * toString() of the string before lazyJson gets executed when logger.fatal is enabled.
     *
     * @param callable the callable to resolve into a JSON string.
     * @return Object that will produce the JSON string in toString()
     */
    public static Object lazyJson(Supplier<Object> callable) {

        // The supplier runs on every toString call, so a logger that renders the message twice
        // runs it twice.
        return new Object(){
            @Override
            public String toString(){

                if( callable == null) {
                    return "{\n"
                            + "  \"value\": \"null\"\n"
                            + "}\n";
                }

                try {
                    Object result = callable.get();
                    // A null result or any failure, including one thrown by the supplier, yields
                    // an empty string, so logging never throws.
                    if( result == null) {
                        return  "";
                    }
                    return objectMapper.writeValueAsString(result);
                } catch (Exception e){
                    return "";
                }
            }
        };
    }
}
