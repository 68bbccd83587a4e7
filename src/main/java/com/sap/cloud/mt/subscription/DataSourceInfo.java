/*
 * Holds, as plain strings, every value needed to reach one tenant's database container: its
 * address (host, port, driver, URL, schema), two pairs of user and password, a certificate, and
 * identifying and status values. All fields are final, and the constructor is package-private, so
 * objects come from DataSourceInfoBuilder or other code of this package; any value not passed
 * stays null.
 */
package com.sap.cloud.mt.subscription;

/**
 * What a tenant's database container is reached with: JDBC URL, users, schema and where it lives.
 * Built with {@link DataSourceInfoBuilder}.
 */
public class DataSourceInfo {
    /**
     * The port is kept as a string, so nothing is parsed or range-checked here; a value such as
     * "30015" is returned exactly as given.
     */
    private final String host;
    private final String port;
    private final String driver;
    private final String url;
    private final String schema;
    /**
     * hdiUser and hdiPassword form a second credential pair beside user and password; which pair a
     * caller uses is decided outside this class.
     */
    private final String hdiUser;
    private final String hdiPassword;
    private final String user;
    private final String password;
    private final String certificate;
    private final String tenantId;
    private final String id;
    private final String statusAsText;
    private final String dbKey;
    private final String databaseId;

    /**
     * Takes the fifteen values in field order without checks; nulls are stored as given, so every
     * getter may return null.
     */
    DataSourceInfo(String host, String port, String driver, String url, String schema, String hdiUser,
            String hdiPassword, String user, String password, String certificate, String tenantId, String id,
            String statusAsText, String dbKey, String databaseId) {
        this.host = host;
        this.port = port;
        this.driver = driver;
        this.url = url;
        this.schema = schema;
        this.hdiUser = hdiUser;
        this.hdiPassword = hdiPassword;
        this.user = user;
        this.password = password;
        this.certificate = certificate;
        this.tenantId = tenantId;
        this.id = id;
        this.statusAsText = statusAsText;
        this.dbKey = dbKey;
        this.databaseId = databaseId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getSchema() {
        return schema;
    }

    public String getHdiUser() {
        return hdiUser;
    }

    public String getHdiPassword() {
        return hdiPassword;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getId() {
        return id;
    }

    public String getStatusAsText() {
        return statusAsText;
    }

    public String getDbKey() {
        return dbKey;
    }

    public String getDatabaseId() {
        return databaseId;
    }
}
