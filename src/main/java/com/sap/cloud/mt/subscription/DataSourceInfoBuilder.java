/*
 * Collects the values of a DataSourceInfo one at a time through chained setters and passes them to
 * its constructor in build. Each setter overwrites what an earlier call set, so the last call
 * wins, and any value never set is passed as null. The builder keeps its state after build, so
 * calling build again yields a new object with the same values, and later setter calls only affect
 * objects built afterwards.
 */
package com.sap.cloud.mt.subscription;

/**
 * Builds a {@link DataSourceInfo}; values that are not set stay null.
 */
public class DataSourceInfoBuilder {
    private String host;
    private String port;
    private String driver;
    private String url;
    private String schema;
    private String hdiUser;
    private String hdiPassword;
    private String user;
    private String password;
    private String certificate;
    private String tenantId;
    private String id;
    private String statusAsText;
    private String dbKey;
    private String databaseId;

    /**
     * Private, so createBuilder is the only way to get a builder; each call returns a fresh one
     * with every value null.
     */
    private DataSourceInfoBuilder() {
    }

    public static DataSourceInfoBuilder createBuilder() {
        return new DataSourceInfoBuilder();
    }

    public DataSourceInfoBuilder host(String host) {
        this.host = host;
        return this;
    }

    public DataSourceInfoBuilder port(String port) {
        this.port = port;
        return this;
    }

    public DataSourceInfoBuilder driver(String driver) {
        this.driver = driver;
        return this;
    }

    public DataSourceInfoBuilder url(String url) {
        this.url = url;
        return this;
    }

    public DataSourceInfoBuilder schema(String schema) {
        this.schema = schema;
        return this;
    }

    public DataSourceInfoBuilder hdiUser(String hdiUser) {
        this.hdiUser = hdiUser;
        return this;
    }

    public DataSourceInfoBuilder hdiPassword(String hdiPassword) {
        this.hdiPassword = hdiPassword;
        return this;
    }

    public DataSourceInfoBuilder user(String user) {
        this.user = user;
        return this;
    }

    public DataSourceInfoBuilder password(String password) {
        this.password = password;
        return this;
    }

    public DataSourceInfoBuilder certificate(String certificate) {
        this.certificate = certificate;
        return this;
    }

    public DataSourceInfoBuilder tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public DataSourceInfoBuilder id(String id) {
        this.id = id;
        return this;
    }

    public DataSourceInfoBuilder statusAsText(String statusAsText) {
        this.statusAsText = statusAsText;
        return this;
    }

    public DataSourceInfoBuilder dbKey(String dbKey) {
        this.dbKey = dbKey;
        return this;
    }

    public DataSourceInfoBuilder databaseId(String databaseId) {
        this.databaseId = databaseId;
        return this;
    }

    /**
     * Arguments must follow the constructor's order; since all fifteen are Strings, swapping two
     * here, such as user and password, would compile and silently mix up the fields.
     */
    public DataSourceInfo build() {
        return new DataSourceInfo(host, port, driver, url, schema, hdiUser, hdiPassword, user, password,
                certificate, tenantId, id, statusAsText, dbKey, databaseId);
    }
}
