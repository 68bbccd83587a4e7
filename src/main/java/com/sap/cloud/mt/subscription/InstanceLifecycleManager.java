package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Management of instances</p>
 *
 */
public interface InstanceLifecycleManager {

    /**
     * Key for the database id in provisioning parameters and in tenant metadata.
     */
    String DATABASE_ID = "database_id";

    /**
     * toString returns the readable text, not the constant name; for example, CREATION_IN_PROGRESS
     * prints as "creation in progress".
     */
    enum ContainerStatus {
        OK("ok"),
        CREATION_IN_PROGRESS("creation in progress"),
        DOES_NOT_EXIST("doesn't exist"),
        CREATION_ERROR("creation error");

        private String status;

        ContainerStatus(String status) {
            this.status = status;
        }

        public String toString() {
            return this.status;
        }
    }

    /**
     * Mt-lib containers are handled as pseudo-tenants named after the database id; for example,
     * dbId "abc" gives "MT_LIB_TENANT-abc".
     */
    default String getMtLibContainerName(String dbId) {
        return "MT_LIB_TENANT-" + dbId;
    }

    /**
     * The returned parameters hold only the database id under DATABASE_ID.
     */
    default ProvisioningParameters createProvisioningParameters(final String dbId) {
        ProvisioningParameters parameters = new ProvisioningParameters();
        parameters.put(DATABASE_ID, dbId);
        return parameters;
    }

    /**
     * Creates a new instance for a tenant
     *
     * @param tenant        id of the tenant
     * @param provisionParameters additional parameters
     * @param bindingParameters   additional parameters to create the binding
     */
    void createNewInstance(String tenant, ProvisioningParameters provisionParameters, BindingParameters bindingParameters) throws InternalError;

    /**
     * Deletes an instance and a binding for the tenant
     *
     * @param tenant id of the tenant
     */
    void deleteInstance(String tenant) throws InternalError;

    /**
     * Get datasource for instances
     *
     * @param tenant id of the tenant
     * @return datasource info for the tenant
     */
    DataSourceInfo getDataSourceInfo(String tenant, boolean refreshCache) throws InternalError, UnknownTenant;

    /**
     * Get creation status of instance
     *
     * @param tenant id of the tenant
     * @return creation status of the instance
     */
    ContainerStatus getContainerStatus(String tenant) throws InternalError;

    /**
     * Checks whether the instance of the tenant has credentials
     *
     * @return true if credentials are available
     */
    boolean hasCredentials(String tenant, boolean refreshCache) throws InternalError;

    /**
     * Read data of existing tenants
     */
    Map<String, TenantMetadata> getAllTenantInfos(boolean refreshCache) throws InternalError;

    /**
     * Read IDs of existing tenants
     */
    default Set<String> getAllTenants(boolean refreshCache) throws InternalError {
        // The ids are the keys of the tenant info map, so one tenant id appears once.
        return getAllTenantInfos(refreshCache).keySet();
    }

    void checkThatTenantExists(String tenantId) throws UnknownTenant, InternalError;

    List<DataSourceInfo> createAndGetLibContainers(final DataSourceInfo dataSourceInfo) throws InternalError;

    List<DataSourceInfo> getLibContainers() throws InternalError;

    boolean hasDbIdentifiers();

    void insertDbIdentifiers(DbIdentifiers dbIdentifiers);

    /**
     * These defaults are HANA and known credentials; implementations may override them.
     */
    default DbIdentifiers.DB getDbType() {
        return DbIdentifiers.DB.HANA;
    }

    default boolean knowsDbCredentials() {
        return true;
    }

}
