package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.tools.api.ResilienceConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the HDI container instances of a Service Manager in memory. The list is read again when a
 * caller asks for a refresh (unless refreshing is blocked), when it is older than the refresh
 * interval, or when it was never read or has been cleared. Creating and deleting through this
 * cache keep the list current. Calls to the Service Manager are retried on InternalError as the
 * resilience config says.
 */
public class ServiceManagerCache {

    private static final Logger logger = LoggerFactory.getLogger(ServiceManagerCache.class);
    private static volatile BooleanSupplier blockRefresh = () -> false;

    private final ServiceManager serviceManager;
    private final Duration refreshInterval;
    private final Retry retry;
    private final boolean acceptInstancesWithoutTenant;
    /** Null while not read. Guarded by this. */
    private List<ServiceInstance> instances;
    private Instant readAt;

    /**
     * @param refreshInterval              maximum age of the list; null means the list does not age
     * @param resilienceConfig             retries of failed calls; null means none
     * @param acceptInstancesWithoutTenant whether instances without a tenant_id label are kept
     */
    public ServiceManagerCache(ServiceManager serviceManager, Duration refreshInterval, ResilienceConfig resilienceConfig,
                               boolean acceptInstancesWithoutTenant) {
        ResilienceConfig config = resilienceConfig != null ? resilienceConfig : ResilienceConfig.NONE;
        this.serviceManager = serviceManager;
        this.refreshInterval = refreshInterval;
        this.acceptInstancesWithoutTenant = acceptInstancesWithoutTenant;
        this.retry = Retry.RetryBuilder.create()
                .numOfRetries(config.getNumOfRetries())
                .waitTime(config.getRetryInterval())
                .retryExceptions(InternalError.class)
                .build();
    }

    /**
     * Applies to all caches of this JVM. While the supplier returns true, asking for a refresh
     * does not read the list again; a list that was never read or is too old is still read.
     */
    public static void setBlockRefresh(BooleanSupplier isRefreshBlocked) {
        blockRefresh = isRefreshBlocked != null ? isRefreshBlocked : () -> false;
    }

    /**
     * @return a copy of the cached instances
     */
    public synchronized List<ServiceInstance> getInstances(boolean refresh) throws InternalError {
        if (mustRead(refresh)) {
            List<ServiceInstance> read = call(serviceManager::readInstances);
            instances = new ArrayList<>();
            read.stream().filter(i -> acceptInstancesWithoutTenant || !i.getTenants().isEmpty()).forEach(instances::add);
            readAt = Instant.now();
            logger.debug("Read {} HDI container instances from Service Manager {}", instances.size(),
                    serviceManager.getServiceInstanceName());
        }
        return List.copyOf(instances);
    }

    public Optional<ServiceInstance> getInstance(String tenant, boolean refresh) throws InternalError {
        return getInstances(refresh).stream().filter(i -> i.getTenants().contains(tenant)).findFirst();
    }

    /**
     * Creates the tenant's instance with a binding.
     */
    public void createInstance(String tenant, ProvisioningParameters provisioningParameters, BindingParameters bindingParameters) throws InternalError {
        ServiceInstance instance = call(() -> serviceManager.createInstance(tenant, provisioningParameters, bindingParameters));
        synchronized (this) {
            if (instances != null) {
                // A read that ran meanwhile may already have it.
                instances.removeIf(i -> i.getId().equals(instance.getId()));
                instances.add(instance);
            }
        }
        logger.debug("Created HDI container instance {} for tenant {}", instance.getId(), tenant);
    }

    /**
     * Deletes the instances the cache knows for the tenant, with their bindings.
     */
    public void deleteInstance(String tenant) throws InternalError {
        List<ServiceInstance> toDelete = getInstances(false).stream().filter(i -> i.getTenants().contains(tenant)).toList();
        if (toDelete.isEmpty()) {
            logger.debug("No HDI container instance for tenant {} to delete", tenant);
        }
        for (ServiceInstance instance : toDelete) {
            call(() -> {
                serviceManager.deleteInstance(instance.getId());
                return null;
            });
            synchronized (this) {
                if (instances != null) {
                    instances.removeIf(i -> i.getId().equals(instance.getId()));
                }
            }
            logger.debug("Deleted HDI container instance {} of tenant {}", instance.getId(), tenant);
        }
    }

    public synchronized void clearCache() {
        instances = null;
        readAt = null;
    }

    private boolean mustRead(boolean refresh) {
        if (instances == null) {
            return true;
        }
        if (refreshInterval != null && Instant.now().isAfter(readAt.plus(refreshInterval))) {
            return true;
        }
        return refresh && !blockRefresh.getAsBoolean();
    }

    private <T> T call(SupplierWithException<T> supplier) throws InternalError {
        try {
            return retry.execute(supplier);
        } catch (InternalError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new InternalError(e);
        }
    }
}
