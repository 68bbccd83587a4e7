package com.sap.cloud.mt.subscription;

import liquibase.resource.ResourceAccessor;

/**
 * Provides the Liquibase resource accessor for a tenant.
 * <br/><br/>
 * The resource accessor determines the point from where Liquibase files have to be searched for.
 */
@FunctionalInterface
public interface LiquibaseResourceAccessor {

    /**
     * This method must return the accessor (search point for Liquibase files) for the tenantId.
     *
     * @param tenantId the id of the tenant to which the search point should refer
     * @return <code>ResourceAccessor</code> instance which will be used to search Liquibase files
     */
    ResourceAccessor getAccessor(String tenantId);
}
