/*
 * Collects configuration for an instance lifecycle manager and picks the implementation in build.
 * A service manager takes precedence over database identifiers, which take precedence over raw
 * credentials; with none of them build fails. Managers backed by a service manager are shared
 * process-wide by service instance name.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.tools.api.ResilienceConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceLifecycleManagerBuilder {

  private ServiceManager sMgr;
  private DbIdentifiers dbIdentifiers;
  private List<DbCredentials> dbCredentials = new ArrayList<>();
  private DbIdentifiers.DB db = DbIdentifiers.DB.NONE;
  private Duration smCacheRefreshInterval;
  private ResilienceConfig esmcConfig = ResilienceConfig.NONE;
  /**
   * Static cache shared by every builder, keyed by service instance name.
   */
  private static ConcurrentHashMap<String, InstanceLifecycleManagerImpl> smIdToILM = new ConcurrentHashMap<>();
  private boolean acceptInstancesWithoutTenant;

  public InstanceLifecycleManager build() throws InternalError {
    if (sMgr != null) {
      // Only HANA identifiers fit a service-manager setup; null identifiers are replaced by an
      // empty HANA set.
      if (dbIdentifiers != null && !(dbIdentifiers instanceof DbIdentifiersHana)) {
        throw new InternalError("Hana database specified with database identifiers of non-HANA DB");
      }
      if (null == dbIdentifiers) {
        dbIdentifiers = new DbIdentifiersHana(new HashSet<>());
      }
      // computeIfAbsent returns an existing manager for the same instance name, so the
      // identifiers, refresh interval, resilience config and tenant flag of a later build are not
      // applied.
      return smIdToILM.computeIfAbsent(sMgr.getServiceInstanceName(), i -> new InstanceLifecycleManagerImpl(sMgr, (DbIdentifiersHana) dbIdentifiers, smCacheRefreshInterval, esmcConfig, acceptInstancesWithoutTenant));
    } else if (dbIdentifiers != null) {
      if (dbIdentifiers instanceof DbIdentifiersSql) {
        return new InstanceLifecycleManagerSqlDb((DbIdentifiersSql) dbIdentifiers);
      } else if (dbIdentifiers instanceof DbIdentifiersSqLite) {
        return new InstanceLifecycleManagerSqLite(((DbIdentifiersSqLite) dbIdentifiers).getRoot());
      }
      // Identifiers of any type other than SQL or SQLite end up here.
      throw new InternalError("No database credentials provided");
    } else if (!dbCredentials.isEmpty()) {
      // db stays NONE only when every added credential reported type NONE.
      if (db == DbIdentifiers.DB.NONE) {
        throw new InternalError("No database type set");
      }
      return new InstanceLifecycleManagerSqlDb(new DbIdentifiersSql(dbCredentials));
    }
    throw new InternalError("No instance manager, service manager or databases specified");
  }


  public static InstanceLifecycleManagerBuilder create() {
    return new InstanceLifecycleManagerBuilder();
  }

  /**
   * Private; instances come from create().
   */
  private InstanceLifecycleManagerBuilder() {
  }

  public InstanceLifecycleManagerBuilder serviceManager(ServiceManager sMgr) {
    this.sMgr = sMgr;
    return this;
  }

  public InstanceLifecycleManagerBuilder dbIdentifiers(DbIdentifiers dbIds) {
    this.dbIdentifiers = dbIds;
    return this;
  }

  public InstanceLifecycleManagerBuilder addDbCredentials(final Map<String, Object> dbCreds) throws InternalError {
    return addDbCredentials(DbIdentifiers.DB.NONE, dbCreds);
  }

  public InstanceLifecycleManagerBuilder smCacheRefreshInterval(Duration refreshInterval) {
    this.smCacheRefreshInterval = refreshInterval;
    return this;
  }

  /**
   * The first credential whose type is not NONE fixes the database type, and any later credential
   * whose type differs, including NONE, throws; for example, HANA followed by a SQL type fails.
   * While the type is still NONE, the next credential sets it.
   */
  public InstanceLifecycleManagerBuilder addDbCredentials(final DbIdentifiers.DB dbType, final Map<String, Object> dbCreds) throws InternalError {
    DbCredentialsBuilder builder = DbCredentialsBuilder.create()
        .db(dbType)
        .credentials(dbCreds);
    final DbCredentials credentials = builder.build();
    dbCredentials.add(credentials);
    if (this.db != DbIdentifiers.DB.NONE && this.db != credentials.getDB()) {
      throw new InternalError("It is not possible to combine different types of databases for multi tenancy");
    } else if (this.db == DbIdentifiers.DB.NONE) {
      this.db = credentials.getDB();
    }
    return this;
  }

  public InstanceLifecycleManagerBuilder smCacheResilienceConfig(ResilienceConfig config) {
    // A null config is ignored and the previous value is kept, initially NONE.
    if (config != null) {
      this.esmcConfig = config;
    }
    return this;
  }

  public InstanceLifecycleManagerBuilder acceptInstancesWithoutTenant(boolean acceptInstancesWithoutTenant) {
    this.acceptInstancesWithoutTenant = acceptInstancesWithoutTenant;
    return this;
  }
}
