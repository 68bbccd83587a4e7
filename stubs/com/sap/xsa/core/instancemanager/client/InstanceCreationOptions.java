/*
 * Stand-in for the InstanceCreationOptions of an outside instance manager client that is not
 * fetched: the provisioning and binding parameters for a new database container.
 */
package com.sap.xsa.core.instancemanager.client;

import java.util.HashMap;
import java.util.Map;

public class InstanceCreationOptions {
    private final Map<String, Object> provisioningParameters = new HashMap<>();
    private final Map<String, Object> bindingParameters = new HashMap<>();

    public Map<String, Object> getProvisioningParameters() {
        return provisioningParameters;
    }

    public Map<String, Object> getBindingParameters() {
        return bindingParameters;
    }
}
