package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

/**
 * Interface for deployment of database content.
 */
public interface DbDeployer {
    /**
     * Populate an actual database with content.
     *
     * @param dataSourceInfo       The jdbc-url, user and password of the database
     * @param tenantId             The tenant id of the respective tenant.
     * @throws InternalError       If any exception occurs.
     */
    void populate(DataSourceInfo dataSourceInfo, String tenantId) throws InternalError;
}
