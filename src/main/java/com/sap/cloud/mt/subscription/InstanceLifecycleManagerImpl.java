/*
 * Manages per-tenant database containers as service instances through a ServiceManagerCache, which
 * every method reads from or writes to. Tenant lookups resolve an instance, take its binding
 * credentials and turn them into a DataSourceInfo. That includes a database id read from the
 * credentials or derived from the host. The inner proxy keeps a growing set of database ids,
 * merged from bound cached instances on reads, and these ids drive the creation and lookup of one
 * mt-lib container per database.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;
import com.sap.cloud.mt.tools.api.ResilienceConfig;
import com.sap.cloud.mt.tools.api.UuidChecker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceLifecycleManagerImpl implements InstanceLifecycleManager {

  private static final Logger logger = LoggerFactory.getLogger(InstanceLifecycleManagerImpl.class);
  private static final String HOST = "host";
  public static final String CREATION_SUCCEEDED = "CREATION_SUCCEEDED";
  private final ServiceManagerCache serviceManagerCache;
  /**
   * Shared state: the database ids seen so far, seeded in the constructor and extended by
   * insertDbIdentifiers and by cache reads.
   */
  private final DbIdentifiersProxy dbIdentifiersProxy = new DbIdentifiersProxy();

  InstanceLifecycleManagerImpl(final ServiceManager sMgr, final DbIdentifiersHana dbIds, final Duration smCacheRefresh, final ResilienceConfig esmcConfig, final boolean acceptInstancesWithoutTenant) {
    if (dbIds != null) {
      dbIds.getDbIds().stream().forEach(dbIdentifiersProxy::add);
    }
    // A null resilience config falls back to NONE; a null refresh interval is passed through as
    // is.
    serviceManagerCache = new ServiceManagerCache(sMgr, smCacheRefresh, esmcConfig != null ? esmcConfig : ResilienceConfig.NONE,
        acceptInstancesWithoutTenant);
  }

  /**
   * Create new service instance at the service manager
   *
   * @param tenant             id of the tenant
   * @param provisionParameters additional parameters
   * @param bindingParameters   additional parameters to create the binding
   */
  @Override
  public void createNewInstance(final String tenant, final ProvisioningParameters provisionParameters, final BindingParameters bindingParameters) throws InternalError {
    // Provisioning parameters are only inspected for logging; they reach the cache unchanged.
    if (!MapUtils.isEmpty(provisionParameters)) {
      // Sofar, the database id is of interest.
      final String databaseId = (String) provisionParameters.get(DATABASE_ID);
      if (databaseId != null) {
        logger.debug("Using database id {}", databaseId);
      }
    }
    serviceManagerCache.createInstance(tenant, provisionParameters, bindingParameters);
  }

  /**
   * Delete service instance at the service manager
   *
   * @param tenant id of the tenant
   */
  @Override
  public void deleteInstance(final String tenant) throws InternalError {
    try {
      // Existence is checked against the cache without a refresh; for an unknown tenant a warning
      // is logged and deletion is skipped.
      checkThatTenantExists(tenant);
    } catch (UnknownTenant ex) {
      logger.warn("No HDI container for tenant {} found", tenant);
      return;
    }

    serviceManagerCache.deleteInstance(tenant);
  }


  /**
   * Get datasource info from service manager
   *
   * @param tenant id of the tenant
   * @return datasource info for the tenant
   */
  @Override
  public DataSourceInfo getDataSourceInfo(String tenant, boolean refreshCache) throws InternalError, UnknownTenant {
    return getDataSourceInfoInternal(tenant, refreshCache);
  }

  protected DataSourceInfo getDataSourceInfoInternal(String tenant, boolean refreshCache) throws InternalError, UnknownTenant {
    final ServiceInstance instance;
    try {
      instance = serviceManagerCache
          .getInstance(tenant, refreshCache).orElseThrow(() -> new UnknownTenant("Tenant [" + tenant + "] is not known"));
    } catch (InternalError ex) {
      // Any InternalError from the cache lookup is reported as UnknownTenant, so callers see one
      // error type for both a missing instance and a failed lookup.
      throw new UnknownTenant(ex, "Tenant [" + tenant + "] is not known");
    }
    // An instance without a ready binding still belongs to a known tenant, so this case raises
    // InternalError rather than UnknownTenant.
    ServiceBinding binding = instance.getBinding()
        .orElseThrow(() -> new InternalError("Database container service instance for tenant %s doesn't have a ready binding".formatted(tenant)));
    //noinspection unchecked
    final Map<String, Object> credentials = binding.getCredentials();
    // noinspection ConstantConditions
    return DataSourceInfoBuilder.createBuilder()
        .host((String) credentials.get(HOST))
        .port((String) credentials.get("port"))
        .driver((String) credentials.get("driver"))
        .url((String) credentials.get("url"))
        .schema((String) credentials.get("schema"))
        .hdiUser((String) credentials.get("hdi_user"))
        .hdiPassword((String) credentials.get("hdi_password"))
        .user((String) credentials.get("user"))
        .password((String) credentials.get("password"))
        .certificate((String) credentials.get("certificate"))
        .tenantId(tenant)
        .id(instance.getId())
        .statusAsText(CREATION_SUCCEEDED)
        .dbKey(createDbKey((String) credentials.get(HOST), (String) credentials.get("port")))
        .databaseId(getDatabaseId(credentials))
        .build();
  }

  @Override
  public ContainerStatus getContainerStatus(String tenant) throws InternalError {
    // The cache is always refreshed first, and only the last operation decides. A failed CREATE on
    // a non-ready instance is CREATION_ERROR, and a running CREATE is CREATION_IN_PROGRESS.
    // Anything else counts as OK, such as a failed CREATE on a ready instance or any non-CREATE
    // operation. No instance gives DOES_NOT_EXIST.
    return serviceManagerCache
        .getInstance(tenant, true)
        .stream()
        .map(i -> {
          ServiceOperation.Status status = i.getLastOperation().getStatus();
          ServiceOperation.Type type = i.getLastOperation().getType();
          if (type == ServiceOperation.Type.CREATE && !i.isReady() && status == ServiceOperation.Status.FAILED)
            return ContainerStatus.CREATION_ERROR;
          if (type == ServiceOperation.Type.CREATE && status == ServiceOperation.Status.IN_PROGRESS)
            return ContainerStatus.CREATION_IN_PROGRESS;
          else
            return ContainerStatus.OK;
        }).findFirst().orElse(ContainerStatus.DOES_NOT_EXIST);
  }

  @Override
  public boolean hasCredentials(String tenant, boolean refreshCache) throws InternalError {
    // True only when the tenant has an instance and that instance has a binding; a missing
    // instance yields false.
    return serviceManagerCache.getInstance(tenant, refreshCache).stream()
        .map(i -> i.getBinding().isPresent())
        .findFirst()
        .orElse(false);
  }

  /**
   * Read data of existing tenants
   */
  @Override
  public Map<String, TenantMetadata> getAllTenantInfos(boolean refreshCache) throws InternalError {
    List<ServiceInstance> instances = serviceManagerCache.getInstances(refreshCache);

    // A null list from the cache is treated as no tenants.
    if (instances == null) {
      return new HashMap<>();
    }
    // Each usable instance expands to one metadata entry per tenant id it serves, all sharing the
    // instance's database id when one can be read from its binding. After filtering to real
    // tenants, toMap throws IllegalStateException if two usable instances list the same tenant id.
    return instances.stream().filter(i -> i.isUsable()).flatMap(instance -> {
      ArrayList<TenantMetadata> tenantInfoList = new ArrayList<>();
      Optional<ServiceBinding> binding = instance.getBinding();
      String dbId = null;
      if (binding.isPresent()) {
        dbId = getDatabaseId(instance.getBinding().get().getCredentials());
      }
      for (String tenantId : instance.getTenants()) {
        TenantMetadata tenantInfo = new TenantMetadata(tenantId);
        if (dbId != null) {
          tenantInfo.putAdditionalProperty(DATABASE_ID, dbId);
        }
        tenantInfoList.add(tenantInfo);
      }
      return tenantInfoList.stream();
    }).filter(t -> FilterTenants.realTenants().test(t.getTenantId()))
        .collect(Collectors.toMap(TenantMetadata::getTenantId, Function.identity()));
  }

  @Override
  public void checkThatTenantExists(String tenantId) throws UnknownTenant, InternalError {
    // Uses cached data only; no refresh is triggered.
    if (serviceManagerCache.getInstance(tenantId, false).isEmpty()) {
      throw new UnknownTenant("Tenant " + tenantId + " is not known");
    }
  }

  @Override
  public List<DataSourceInfo> createAndGetLibContainers(final DataSourceInfo dsInfo) throws InternalError {
    String dbId = null;
    if (dsInfo != null) {
      dbId = dsInfo.getDatabaseId();
    }
    Set<String> missingLibContainersDbIds = new HashSet<>();
    // With a database id in the data source, only that database is checked. Otherwise every known
    // database id is checked, and ids whose lookup fails count as missing.
    if (dbId != null) {
      if (isLibContainerMissing(dbId)) {
        missingLibContainersDbIds.add(dbId);
      }
    } else {
      missingLibContainersDbIds = getMissingLibContainers(dbIdentifiersProxy.getDbIds());
    }
    // A creation failure is logged per database and stops neither the other creations nor the
    // call; the result then lists only the containers that exist.
    missingLibContainersDbIds.stream().forEach(id -> {
      try {
        logger.debug("Create new mt-lib container for database {}", id);
        createNewInstance(getMtLibContainerName(id), createProvisioningParameters(id),
            new BindingParameters());
      } catch (InternalError e) {
        logger.error("Could not create new mt-lib container for database {} because of {} ",
            id, e.getMessage());
      }
    });
    return getLibContainers();
  }

  @Override
  public List<DataSourceInfo> getLibContainers() {
    List<DataSourceInfo> dsInfo = new ArrayList<>();
    dbIdentifiersProxy.getDbIds().stream().forEach(id -> {
      try {
        // Lib containers are looked up like tenants, under the name built from the database id;
        // for example, database id d1 gives tenant name MT_LIB_TENANT-d1.
        dsInfo.add(getDataSourceInfo(getMtLibContainerName(id), false));
      } catch (InternalError | UnknownTenant e) {
        // Ignored, it is ok when a mt-lib container does not exist.
      }
    });
    return dsInfo;
  }

  public void clearCache() {
    serviceManagerCache.clearCache();
  }

  private Set<String> getMissingLibContainers(Set<String> dbIds) {
    return dbIds.stream()
        .filter(this::isLibContainerMissing)
        .collect(Collectors.toSet());
  }

  private boolean isLibContainerMissing(final String dbId) {
    try {
      // An InternalError counts as missing, so createAndGetLibContainers will try to create the
      // container.
      return serviceManagerCache.getInstance(getMtLibContainerName(dbId), false).isEmpty();
    } catch (InternalError e) {
      return true;
    }
  }

  private DbIdentifiers getDbIdentifiers() {
    return dbIdentifiersProxy.createCopy();
  }

  public boolean hasDbIdentifiers() {
    return dbIdentifiersProxy.areSet();
  }

  public void insertDbIdentifiers(final DbIdentifiers dbIds) {
    ((DbIdentifiersHana) dbIds).getDbIds().stream().forEach(dbIdentifiersProxy::add);
  }

  public DbIdentifiers.DB getDbType() {
    return dbIdentifiersProxy.getDbType();
  }

  /**
   * Joins host and port; for example, host h1 and port 30015 give h1:30015, and a null part
   * appears as the text null.
   */
  private String createDbKey(final String host, final String port) {
    return host + ":" + port;
  }

  private String getDatabaseId(final Map<String, Object> credentials) {
    // A non-empty database_id wins. Otherwise the host's first label is used only if it is a UUID,
    // so host x.y gives x, which is rejected and yields null.
    String databaseId = (String) credentials.get("database_id");
    if (StringUtils.isNotEmpty(databaseId)) {
      return databaseId;
    }
    databaseId = StringUtils.substringBefore((String) credentials.get("host"), ".");
    return UuidChecker.isUUId(databaseId) ? databaseId : null;
  }

  @Override
  public boolean knowsDbCredentials() {
    try {
      final List<ServiceInstance> instances = serviceManagerCache.getInstances(false);
      // True only when the cache holds at least one instance; a cache failure is rethrown
      // unchecked because this interface method declares no checked exception.
      return ( instances != null )
                && ( !instances.isEmpty() );
    } catch (final InternalError e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Wraps the HANA id set so that every read except getDbType first merges ids from the cache; ids
   * are only ever added, never removed.
   */
  private class DbIdentifiersProxy {
    private final DbIdentifiersHana dbIdentifiers = new DbIdentifiersHana(new HashSet<>());

    public void add(final String dbId) {
      dbIdentifiers.add(dbId);
    }

    public DbIdentifiers.DB getDbType() {
      return dbIdentifiers.getDB();
    }

    public boolean areSet() {
      updateDbIdentifiers();
      return dbIdentifiers.areSet();
    }

    public DbIdentifiers createCopy() {
      updateDbIdentifiers();
      return dbIdentifiers.createCopy();
    }

    public Set<String> getDbIds() {
      updateDbIdentifiers();
      return dbIdentifiers.getDbIds();
    }

    /**
     * Synchronized on the proxy so concurrent reads do not merge at the same time. It reads the
     * cache without a refresh and keeps only bound instances whose credentials yield a database
     * id. A cache failure is logged and the existing ids are kept.
     */
    private synchronized void updateDbIdentifiers() {
      final List<ServiceInstance> smInstances;
      try {
        smInstances = serviceManagerCache.getInstances(false);
        if (smInstances != null) {
          smInstances.stream()
              .filter(i -> i.getBinding().isPresent())
              .map(i -> i.getBinding().get().getCredentials())
              .filter(Objects::nonNull)
              .map(InstanceLifecycleManagerImpl.this::getDatabaseId)
              .filter(Objects::nonNull)
              .map(Object::toString)
              .forEach(this::add);
        }
      } catch (InternalError e) {
        logger.error("Could not access SM", e);
      }
    }

  }

  /**
   * A static delegate to ServiceManagerCache.setBlockRefresh that can be called without a manager
   * instance.
   */
  public static void setBlockRefresh(final BooleanSupplier isRefreshBlocked) {
    ServiceManagerCache.setBlockRefresh(isRefreshBlocked);
  }
}
