/*
 * Writes a dedicated-key encryption request and the tenant's subscription context (global account,
 * subaccount and application name, read from the payload) into the provisioning parameters of a
 * container about to be created. Both public overloads only pick the parameter map out of their
 * options object and share one private method, which does nothing unless the mode is
 * DEDICATED_KEY.
 */
package com.sap.cloud.mt.subscription;

import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the parameters that create a new HDI container encrypted with its own key.
 */
public class HanaEncryptionTool {

    public enum DbEncryptionMode {
        /** The container is encrypted with a key of its own. */
        DEDICATED_KEY
    }

    private HanaEncryptionTool() {
    }

    public static void addEncryptionParameter(ServiceCreateOptions options, DbEncryptionMode mode,
                                              SubscriptionPayloadAccess payloadAccess) {
        addEncryptionParameter(options.getProvisioningParameters(), mode, payloadAccess);
    }

    public static void addEncryptionParameter(InstanceCreationOptions options, DbEncryptionMode mode,
                                              SubscriptionPayloadAccess payloadAccess) {
        addEncryptionParameter(options.getProvisioningParameters(), mode, payloadAccess);
    }

    /**
     * Without a mode nothing is added.
     */
    private static void addEncryptionParameter(Map<String, Object> provisioningParameters, DbEncryptionMode mode,
                                               SubscriptionPayloadAccess payloadAccess) {
        if (mode != DbEncryptionMode.DEDICATED_KEY) {
            return;
        }
        // Entries go into the options' own map and replace any dataEncryption or
        // subscriptionContext entry already there; for ServiceCreateOptions that map is the live
        // field, so the change is seen by whoever reads the options later.
        Map<String, Object> dataEncryption = new HashMap<>();
        dataEncryption.put("mode", "DEDICATED_KEY");
        provisioningParameters.put("dataEncryption", dataEncryption);
        Map<String, Object> subscriptionContext = new HashMap<>();
        subscriptionContext.put("globalAccountID", payloadAccess.getGlobalAccountId());
        subscriptionContext.put("subAccountID", payloadAccess.getSubAccountId());
        subscriptionContext.put("applicationName", payloadAccess.getApplicationName());
        provisioningParameters.put("subscriptionContext", subscriptionContext);
    }
}
