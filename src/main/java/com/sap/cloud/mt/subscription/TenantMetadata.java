/*
 * Holds a tenant id fixed at construction and a mutable map of extra properties, and
 * putAdditionalProperty writes into the same map that getAdditionalProperties returns.
 */
package com.sap.cloud.mt.subscription;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds tenant data: tenant id and additional properties.
 */
public
class TenantMetadata
{
    private String tenantId;
    private Map<String, Object> additionalProperties;

    /**
     * Package-private, so only classes in this package can create instances.
     */
    TenantMetadata(String tenantId)
    {
        this.tenantId = tenantId;
        this.additionalProperties = new HashMap<>();
    }

    public
    String getTenantId()
    {
        return this.tenantId;
    }

    public
    Map<String, Object> getAdditionalProperties()
    {
        return this.additionalProperties;
    }

    public
    void putAdditionalProperty(String key, Object value)
    {
        // A repeated key replaces the earlier value, since the backing map is a HashMap.
        this.additionalProperties.put(key, value);
    }
}
