/*
 * Applies a Liquibase changelog to one tenant's database schema. populate opens a JDBC connection
 * pinned to the schema from the DataSourceInfo and lets Liquibase pick the matching database
 * implementation. It then runs the update with the configured changelog file and contexts, using a
 * resource accessor chosen per tenant. Liquibase and SQL failures, and a schema that cannot be
 * set, surface as InternalError.
 */
package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

import liquibase.GlobalConfiguration;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

public class DbDeployerLiquibase implements DbDeployer {
  private final LiquibaseResourceAccessor resourceAccessorForTenant;
  private String fileName;
  private String contexts;


  public DbDeployerLiquibase(final LiquibaseParameters params) {
    this.fileName = params.getFileName() != null ? params.getFileName() : "";
    this.contexts = params.getContexts() != null ? params.getContexts() : "";
    // Null parameters become defaults: an empty changelog name, empty contexts, and an accessor
    // that loads from the class path for every tenant, ignoring the tenant id.
    resourceAccessorForTenant = params.getResourceAccessor() != null ? params.getResourceAccessor() : t -> new ClassLoaderResourceAccessor();
  }

  /**
   * Populates the db by running the Liquibase changelog
   *
   * @param dataSourceInfo Datasource to the db
   * @param tenant         Tenant id
   */

  @Override
  public void populate(DataSourceInfo dataSourceInfo, String tenant) throws InternalError {
    try (final Connection connection = getConnection(dataSourceInfo);
         final DatabaseConnection liquibaseConnection = new JdbcConnection(connection)) {
      final Database database = DatabaseFactory
          .getInstance()
          .findCorrectDatabaseImplementation(liquibaseConnection);
      // This sets a JVM-wide system property, so it affects every Liquibase run in the process,
      // not just this one.
      System.setProperty(GlobalConfiguration.PRESERVE_SCHEMA_CASE.getKey(), "true");

      // Liquibase updates are synchronized globally
      synchronized (Liquibase.class) {
        // Locking on the Liquibase class serialises updates across all deployer instances in the
        // JVM; try-with-resources closes Liquibase before the lock is released.
        try (final Liquibase liquibase = new Liquibase(fileName, resourceAccessorForTenant.getAccessor(tenant), database)) {
          liquibase.update(contexts);
        }
      }
    } catch (LiquibaseException | SQLException e) {
      throw new InternalError(e);
    }
  }

  private Connection getConnection(DataSourceInfo dataSourceInfo) throws InternalError {
    Connection con = null;
    try {
      con = DriverManager.getConnection(dataSourceInfo.getUrl(), dataSourceInfo.getUser(), dataSourceInfo.getPassword());
      con.setSchema(dataSourceInfo.getSchema());
      // Confirms that the schema switch took effect. On a mismatch the connection is closed here,
      // because the InternalError is not caught by the SQLException handler below.
      if (!Objects.equals(con.getSchema(), dataSourceInfo.getSchema())) {
        con.close();
        throw new InternalError("Could not set schema to " + dataSourceInfo.getSchema());
      } else {
        return con;
      }
    } catch (SQLException e) {
      if (null != con) {
        try {
          con.close();
        } catch (SQLException ignored) {
        }
      }
      throw new InternalError(e);
    }
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getContexts() {
    return contexts;
  }

  public void setContexts(String contexts) {
    this.contexts = contexts;
  }
}
