/*
 * Serves SQLite-backed tenants, where each tenant maps to one database file found through the
 * resolver's tenant-to-path map, which is queried again on every lookup. Each tenant lookup goes
 * through findPathForTenant: a tenant exists only if the map holds a path for it, and that path is
 * wrapped in a private DbCredentials subclass whose JDBC URL points at the file. The create,
 * delete and identifier-insert operations do nothing, so files must already be present for the
 * resolver to report them.
 */
package com.sap.cloud.mt.subscription;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class InstanceLifecycleManagerSqLite implements InstanceLifecycleManager {

  /**
   * Appended after a question mark to every JDBC URL built by DbCredentialsSqlite.buildUrl.
   */
  private static final String SQLITE_CONNECTION_OPTIONS = "open_mode=2";

  private final SqLiteFileResolver sqLiteFileResolver;

  public InstanceLifecycleManagerSqLite(Path root) {
    this(new SqLiteFileResolver(root));
  }

  @VisibleForTesting
  public InstanceLifecycleManagerSqLite(SqLiteFileResolver sqliteFileResolver) {
    this.sqLiteFileResolver = sqliteFileResolver;
  }

  @Override
  public void createNewInstance(String tenant,
      ProvisioningParameters provisioningParameters, BindingParameters bindingParameters) {
    // this is left empty on purpose.
  }

  @Override
  public void deleteInstance(String tenant) {
    // this is left empty on purpose.
  }

  @Override
  public DataSourceInfo getDataSourceInfo(String tenant, boolean forceCacheUpdate)
      throws UnknownTenant {
    Optional<Path> path = findPathForTenant(tenant);
    if (path.isPresent()) {
      // Credentials are built fresh on each call from the resolved file, so forceCacheUpdate has
      // no effect here.
      return buildWithCredentials(newCredentials(tenant, path.get()));
    }
    throw new UnknownTenant(tenant);
  }

  @Override
  public ContainerStatus getContainerStatus(String tenant) {
    if (findPathForTenant(tenant).isPresent()) {
      return ContainerStatus.OK;
    }
    return ContainerStatus.DOES_NOT_EXIST;
  }

  @Override
  public boolean hasCredentials(String tenantId, boolean forceCacheUpdate)
      throws InternalError {
    // True exactly when the resolver has a file for the tenant, so forceCacheUpdate is ignored and
    // no InternalError arises from this path.
    return getContainerStatus(tenantId).equals(ContainerStatus.OK);
  }

  @Override
  public Map<String, TenantMetadata> getAllTenantInfos(boolean forceCacheUpdate) {
    // Each resolver key becomes a tenant whose database_id property equals the tenant ID itself.
    // Non-real tenants are dropped by FilterTenants, and the keys come from a map, so toMap never
    // sees a duplicate.
    return sqLiteFileResolver.get().keySet().stream()
        .map(s -> {
          TenantMetadata tenantInfo = new TenantMetadata(s);
          tenantInfo.putAdditionalProperty("database_id", s);
          return tenantInfo;
        })
        .filter(tenantInfo -> FilterTenants.realTenants().test(tenantInfo.getTenantId()))
        .collect(Collectors.toMap(TenantMetadata::getTenantId, Function.identity()));
  }

  @Override
  public void checkThatTenantExists(final String tenant) throws UnknownTenant {
    if (!findPathForTenant(tenant).isPresent()) {
      throw new UnknownTenant(tenant);
    }
  }

  @Override
  public List<DataSourceInfo> createAndGetLibContainers(DataSourceInfo dataSourceInfo) {
    // The given info is handed back unchanged in a one-element immutable list and no container is
    // created.
    return Collections.singletonList(dataSourceInfo);
  }

  @Override
  public List<DataSourceInfo> getLibContainers() {
    return new ArrayList<>();
  }


  @Override
  public void insertDbIdentifiers(DbIdentifiers dbIdentifiers) {
    // this is left empty on purpose
  }

  @Override
  public boolean hasDbIdentifiers() {
    // SqLite does not need such identifiers, so there is "no need" for them
    return true;
  }

  @Override
  public DbIdentifiers.DB getDbType() {
    return DbIdentifiers.DB.SQLITE;
  }

  /**
   * The constructor declares InternalError, so it is rethrown here as an unchecked exception to
   * keep callers free of checked handling.
   */
  private DbCredentials newCredentials(String tenant, Path file) {
    try {
      return new DbCredentialsSqlite(tenant, file);
    } catch (InternalError e) {
      throw new IllegalStateException("The DbCredentialsSqlite threw unexpected Internal Error", e);
    }
  }

  private Optional<Path> findPathForTenant(String tenant) {
    // A missing key or a null path both become an empty Optional, which callers treat as an
    // unknown tenant.
    return Optional.ofNullable(sqLiteFileResolver.get().get(tenant));
  }

  private DataSourceInfo buildWithCredentials(DbCredentials credentials) {
    // The tenant name (getDatabaseId) fills dbKey, tenantId, id and databaseId alike, and no user,
    // password or port is set.
    return DataSourceInfoBuilder.createBuilder()
        .driver(credentials.getDriver())
        .url(credentials.getUrl())
        .host(credentials.getHost())
        .dbKey(credentials.getDatabaseId())
        .tenantId(credentials.getDatabaseId())
        .id(credentials.getDatabaseId())
        .databaseId(credentials.getDatabaseId())
        .build();
  }

  private static class DbCredentialsSqlite extends DbCredentials {

    public static final String DRIVER = "org.sqlite.JDBC";
    private final String tenant;
    private final Path file;

    private DbCredentialsSqlite(String tenant, Path file) throws InternalError {
      // Fixed user, password, host, port and driver values are passed, because the actual target
      // is only the file path used in buildUrl.
      super("sa", "", "localhost", "0", DRIVER, "");
      this.tenant = tenant;
      this.file = file;
    }

    @Override
    public String getDatabaseId() {
      return tenant;
    }

    @Override
    public DbIdentifiers.DB getDB() {
      return DbIdentifiers.DB.SQLITE;
    }

    @Override
    public DbCredentials createCopy() {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected String buildUrl() {
      // The string "?".concat(...) is evaluated first, so a file /data/t1.db yields
      // jdbc:sqlite:/data/t1.db?open_mode=2.
      return "jdbc:sqlite:" + file + "?".concat(SQLITE_CONNECTION_OPTIONS);
    }

    @Override
    protected List<HostAndPort> getHostsFromUri(URI uri) {
      return Collections.emptyList();
    }

    @Override
    protected UserAndPassword getUserFromUri(URI uri) {
      return new UserAndPassword();
    }

  }
}
