package com.sap.cloud.mt.subscription;

import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The provisioning and binding parameters for a new database container, taken from the options the
 * before-subscribe exit returned.
 */
public class ServiceCreateOptions {
    private final Map<String, Object> provisioningParameters = new HashMap<>();
    private final Map<String, Object> bindingParameters = new HashMap<>();

    /**
     * @param instanceCreationOptions the options of the before-subscribe exit, may be null
     */
    public ServiceCreateOptions(InstanceCreationOptions instanceCreationOptions) {
        if (instanceCreationOptions != null) {
            provisioningParameters.putAll(instanceCreationOptions.getProvisioningParameters());
            bindingParameters.putAll(instanceCreationOptions.getBindingParameters());
        }
    }

    public Map<String, Object> getProvisioningParameters() {
        return provisioningParameters;
    }

    public Map<String, Object> getBindingParameters() {
        return bindingParameters;
    }
}
