/*
 * Manages one database schema per tenant, named with the MT- prefix, across the SQL databases
 * listed in a DbIdentifiersSql. A tenant's home database is not stored; each lookup opens
 * connections to the databases in stream order until one reports the tenant's schema, and that
 * database's credentials are used. Creation and deletion lock a per-tenant mutex held in a static
 * map shared by all instances, so that check-then-act steps for the same tenant do not interleave
 * within the JVM. Tenant listing and lib-container handling visit every database, collect
 * failures, and throw the first failure only after all databases were tried.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceLifecycleManagerSqlDb implements InstanceLifecycleManager {

  /**
   * Prepended to tenant IDs to form schema names, and stripped off again when schemas are listed.
   */
  protected static final String SCHEMA_PREFIX = "MT-";

  private static Logger logger =
      LoggerFactory.getLogger(InstanceLifecycleManagerSqlDb.class);

  private DbIdentifiersSql dbIdentifiers;
  private final SqlOperations sqlOperations;
  /**
   * Static, so instances with different identifiers share the same lock per tenant ID, and entries
   * are never removed.
   */
  private static final ConcurrentHashMap<String, Mutex> tenantToMutex = new ConcurrentHashMap<>();
  private final DbIdentifiers.DB db;

  public InstanceLifecycleManagerSqlDb(DbIdentifiersSql dbIdentifiers) throws InternalError {
    // At least one database must be configured, otherwise no tenant could be placed or found.
    if (dbIdentifiers == null || !dbIdentifiers.areSet()) {
      throw new com.sap.cloud.mt.subscription.exceptions.InternalError("No databases specified");
    }
    this.dbIdentifiers = dbIdentifiers;
    this.sqlOperations = SqlOperations.build(dbIdentifiers.getDB());
    this.db = dbIdentifiers.getDB();
  }


  @Override
  public void createNewInstance(String tenantId,
      ProvisioningParameters provisioningParameters, BindingParameters bindingParameters)
      throws InternalError {
    synchronized (getMutex(tenantId)) {
      // Idempotent: if the schema exists in any database, nothing is created.
      if (doesTenantExist(tenantId)) {
        return;
      }
      String databaseId = null;
      if (provisioningParameters != null) {
        databaseId = provisioningParameters.getDatabaseId();
      }
      Optional<DbCredentials> credentials;
      // An explicit database ID picks that database, and without one the last configured database
      // receives the schema.
      if (databaseId != null) {
        credentials = dbIdentifiers.getCredentials(databaseId);
      } else {
        credentials = dbIdentifiers.getLast();
      }
      if (!credentials.isPresent()) {
        throw new InternalError("No database credentials available for database ID " + databaseId);
      }
      try {
        try (Connection connection = getConnection(credentials.get())) {
          sqlOperations.createSchema(getSchemaName(tenantId), connection);
          // Commit only when auto-commit is off, since commit on an auto-commit connection is not
          // allowed by JDBC.
          if (!connection.getAutoCommit()) {
            connection.commit();
          }
        }
      } catch (SQLException e) {
        throw new InternalError(e);
      }
    }
  }

  @Override
  public void deleteInstance(String tenantId) throws InternalError {
    synchronized (getMutex(tenantId)) {
      // Finds the database that holds the schema, and an absent schema only logs a warning, so
      // deleting twice is harmless.
      Optional<DbCredentials> credentials = getCredentials(tenantId);
      if (!credentials.isPresent()) {
        logger.warn("No schema for tenant {} found", tenantId);
        return;
      }
      try (Connection connection = getConnection(credentials.get())) {
        sqlOperations.deleteSchema(getSchemaName(tenantId), connection);
        if (!connection.getAutoCommit()) {
          connection.commit();
        }
      } catch (SQLException e) {
        throw new InternalError(e);
      }
    }
  }

  @Override
  public DataSourceInfo getDataSourceInfo(String tenantId, boolean forceCacheUpdate)
      throws InternalError, UnknownTenant {
    Optional<DbCredentials> credentials = getCredentials(tenantId);
    if (!credentials.isPresent()) {
      throw new UnknownTenant("No schema found for tenant " + tenantId);
    }
    DbCredentials cred = credentials.get();
    // dbKey is the database URL, so tenants in the same database share a key, while schema carries
    // the tenant's MT- name.
    return DataSourceInfoBuilder.createBuilder()
        .driver(cred.getDriver())
        .host(cred.getHost())
        .port(cred.getPort())
        .user(cred.getUser())
        .password(cred.getPassword())
        .statusAsText("ok")
        .url(cred.getUrl())
        .schema(getSchemaName(tenantId))
        .tenantId(tenantId)
        .id(tenantId)
        .dbKey(cred.getUrl())
        .databaseId(cred.getDatabaseId())
        .build();
  }

  @Override
  public ContainerStatus getContainerStatus(String tenantId)
      throws InternalError {
    // Any unreachable database makes this throw InternalError rather than report DOES_NOT_EXIST.
    if (!doesTenantExist(tenantId)) {
      return ContainerStatus.DOES_NOT_EXIST;
    }
    return ContainerStatus.OK;
  }

  @Override
  public boolean hasCredentials(String tenantId, boolean forceCacheUpdate)
      throws InternalError {
    return getContainerStatus(tenantId).equals(ContainerStatus.OK);
  }

  @Override
  public Map<String, TenantMetadata> getAllTenantInfos(boolean forceCacheUpdate)
      throws InternalError {

    // Keyed by tenant ID, so if the same schema exists in two databases the one visited later
    // wins.
    Map<String, TenantMetadata> tenants = new HashMap<>();
    List<DbCredentials> credentialsWithError = new ArrayList<>();
    List<SQLException> sqlExceptions = new ArrayList<>();

    // A failing database does not stop the loop, so all databases are queried before errors are
    // reported.
    dbIdentifiers.asStream().forEach(cred -> {
      try (Connection connection = getConnection(cred)) {
        sqlOperations.getAllSchemas(connection)
            .stream()
            .filter(s -> s.startsWith(SCHEMA_PREFIX))
            .map(s -> {
              TenantMetadata tenantInfo = new TenantMetadata(s.substring(SCHEMA_PREFIX.length()));
              if (cred.getDatabaseId() != null) {
                tenantInfo.putAdditionalProperty("database_id", cred.getDatabaseId());
              }
              return tenantInfo;
            })
            .filter(tenantInfo -> FilterTenants.realTenants().test(tenantInfo.getTenantId()))
            .forEach(t -> tenants.put(t.getTenantId(), t));
      } catch (SQLException e) {
        logger.error("Cannot access database {} because of {}", cred.getUrl(), e.getMessage());
        sqlExceptions.add(e);
        credentialsWithError.add(cred);
      }
    });

    if (!sqlExceptions.isEmpty()) {
      // The tenants gathered from reachable databases are discarded, and only the first failure is
      // thrown.
      throw new InternalError("Cannot access database " + credentialsWithError.get(0).getUrl(),
          sqlExceptions.get(0));
    }

    return tenants;
  }

  @Override
  public void checkThatTenantExists(final String tenantId) throws UnknownTenant {
    try {
      if (!doesTenantExist(tenantId)) {
        throw new UnknownTenant("No schema for tenant " + tenantId);
      }
    } catch (InternalError internalError) {
      // Access failures are reported as UnknownTenant, so callers cannot tell an unreachable
      // database from a missing schema.
      throw new UnknownTenant(internalError, "Could not access DB.");
    }
  }


  @Override
  public List<DataSourceInfo> createAndGetLibContainers(DataSourceInfo dataSourceInfo)
      throws InternalError {
    List<InternalError> internalErrors = new ArrayList<>();

    dbIdentifiers.asStream().forEach(cred -> {
      String mtLibTenantId = getMtLibContainerName(cred.getDatabaseId());
      try {
        // The check outside the lock skips locking in the common case, and createNewInstance
        // checks again while holding the same reentrant monitor.
        if (!doesTenantExist(mtLibTenantId)) {
          synchronized (getMutex(mtLibTenantId)) {
            // The lib container for each configured database is created through the normal tenant
            // path, with provisioning parameters built from that database's ID.
            createNewInstance(mtLibTenantId, createProvisioningParameters(cred.getDatabaseId()),
                new BindingParameters());
          }
        }
      } catch (InternalError internalError) {
        logger.error("Could not access DB with {}, error is {}", cred.getUrl(),
            internalError.getMessage());
        internalErrors.add(internalError);
      }
    });

    if (!internalErrors.isEmpty()) {
      // Thrown only after every database was tried, so containers created for reachable databases
      // remain.
      throw internalErrors.get(0);
    }
    // Reads the containers back from the databases instead of collecting them during creation.
    return getLibContainers();
  }

  @Override
  public List<DataSourceInfo> getLibContainers() throws InternalError {

    List<InternalError> internalErrors = new ArrayList<>();
    List<DataSourceInfo> dsInfo = new ArrayList<>();

    dbIdentifiers.asStream().forEach(cred -> {
      String mtLibTenantId = getMtLibContainerName(cred.getDatabaseId());
      try {
        // Databases without a lib container are skipped silently rather than treated as errors.
        if (!doesTenantExist(mtLibTenantId)) {
          return;
        }
        try {
          dsInfo.add(getDataSourceInfo(mtLibTenantId, true));
        } catch (InternalError | UnknownTenant error) {
          logger.error("Could not retrieve credentials for schema {}", mtLibTenantId);
          internalErrors.add(new InternalError(error));
        }
      } catch (InternalError internalError) {
        logger.error("Could not access DB with {}, error is {}", cred.getUrl(),
            internalError.getMessage());
        internalErrors.add(internalError);
      }
    });

    if (!internalErrors.isEmpty()) {
      throw internalErrors.get(0);
    }
    return dsInfo;
  }

  private Connection getConnection(DbCredentials cred) throws SQLException {
    // A new unpooled connection is opened per call, so one existence check can open one connection
    // per configured database.
    return DriverManager.getConnection(cred.getUrl(), cred.getUser(), cred.getPassword());
  }

  private boolean doesTenantExist(String tenantId) throws InternalError {
    return getCredentials(tenantId).isPresent();
  }

  private Optional<DbCredentials> getCredentials(String tenantId) throws InternalError {
    List<InternalError> errors = new ArrayList<>();
    // The stream is lazy, so findFirst stops probing at the first database holding the schema and
    // later databases are not contacted.
    Optional<DbCredentials> credentials = dbIdentifiers.asStream().filter(cred -> {
      try (Connection connection = getConnection(cred)) {
        return sqlOperations.doesSchemaExist(getSchemaName(tenantId), connection);
      } catch (SQLException e) {
        logger.error("Could not access DB {}", cred.getUrl());
        errors.add(new InternalError(e));
      }
      return false;
    }).findFirst();

    // A connection failure on any probed database fails the whole lookup, even when a later
    // database held the schema.
    if (!errors.isEmpty()) {
      throw new InternalError(errors.get(0));
    }
    return credentials;
  }

  private String getSchemaName(String tenantId) {
    return SCHEMA_PREFIX + tenantId;
  }

  /**
   * The get is a fast path, and putIfAbsent makes concurrent first callers for a tenant all
   * receive the single stored instance.
   */
  private static Mutex getMutex(String tenantId) {
    Mutex mutex = tenantToMutex.get(tenantId);
    if (mutex != null) {
      return mutex;
    }
    Mutex newMutex = new Mutex();
    Mutex storedMutex = tenantToMutex.putIfAbsent(tenantId, newMutex);
    if (storedMutex != null) {
      return storedMutex;
    }
    return newMutex;
  }

  @Override
  public void insertDbIdentifiers(DbIdentifiers dbIdentifiers) {
    // The cast throws ClassCastException for any DbIdentifiers that is not a DbIdentifiersSql.
    this.dbIdentifiers = (DbIdentifiersSql) dbIdentifiers;
  }

  protected DbIdentifiers getDbIdentifiers() {
    return dbIdentifiers.createCopy();
  }

  @Override
  public boolean hasDbIdentifiers() {
    return dbIdentifiers != null && dbIdentifiers.areSet();
  }


  @Override
  public DbIdentifiers.DB getDbType() {
    return db;
  }

  /**
   * Has no members and serves only as a per-tenant monitor for synchronized blocks.
   */
  private static class Mutex {

  }

}
