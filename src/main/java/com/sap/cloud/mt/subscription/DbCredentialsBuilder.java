/*
 * Collects a raw credentials map and an optional database type, then turns them into PostgreSQL or
 * H2 credential objects. The type comes either from db(...) or from the prefix of the map's "uri"
 * entry. credentials(...) detects the type from the uri and overrides any earlier choice, while
 * db(...) only fills a type that is still unset. build() dispatches on that type to a factory
 * method, which reads well-known keys, constructs the matching DbCredentials subclass and rejects
 * it if required fields are empty.
 */
package com.sap.cloud.mt.subscription;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.sap.cloud.mt.subscription.DbIdentifiers.DB;
import com.sap.cloud.mt.subscription.exceptions.InternalError;

public class DbCredentialsBuilder {

    private static final String DBNAME = "dbname";
    private static final String DATABASE = "database";
    private static final String URI = "uri";
    private static final String JDBC = "jdbc:";
    private static final String POSTGRES = "postgres:";
    private static final String POSTGRESQL = "postgresql:";
    private static final String H2 = "h2";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";

    private Map<String, Object> credentials = new HashMap<>();
    /**
     * Starts as NONE, so build() fails unless a type was given or detected.
     */
    DB db = DB.NONE;

    private DbCredentialsBuilder() { }

    /**
     * HANA, SQLITE and NONE all reach the default branch and raise InternalError.
     */
    public DbCredentials build() throws InternalError {
        switch (db) {
            case POSTGRESQL:
                return createPostgresCredentials();
            case H2:
                return createH2Credentials();
            default:
                throw new InternalError("Don't support this DB");
        }
    }

    public static DbCredentialsBuilder create() {
        return new DbCredentialsBuilder();
    }

    public DbCredentialsBuilder db(final DB db) {
        // The first real type wins: a later call never replaces a type already set, and null or
        // NONE never clears one.
        if ((this.db == null || this.db == DB.NONE) && db != null && db != DB.NONE) {
            this.db = db;
        }
        return this;
    }

    public DbCredentialsBuilder credentials(final Map<String, Object> credentials) {
        // Copied so that later changes to the caller's map do not affect the builder; type
        // detection still reads the map that was passed in.
        this.credentials = new HashMap<>(credentials);
        setDbType(credentials);
        return this;
    }

    /**
     * Leaves db untouched when the uri is missing, empty or of an unknown scheme; a recognized
     * scheme overwrites any type set before.
     */
    private void setDbType(final Map<String, Object> credentials) {
        if (credentials.containsKey(URI)) {
            final String uri = (String) credentials.get(URI);
            if (StringUtils.isNotEmpty(uri)) {
                if (isDbType(uri, POSTGRES, POSTGRESQL)) {
                    this.db = DB.POSTGRESQL;
                } else if (isDbType(uri, H2)) {
                    this.db = DB.H2;
                }
            }
        }
    }

    private boolean isDbType(String uri, String... dbStartString) {
        return Arrays
                .stream(dbStartString)
                .anyMatch(start -> uri.startsWith(JDBC + start) || uri.startsWith(start));
    }

    private DbCredentials createPostgresCredentials() throws InternalError {
        final String username = (String) credentials.get(USERNAME);
        final String password = (String) credentials.get(PASSWORD);
        final String hostname = (String) credentials.get(HOSTNAME);
        final String port = (String) credentials.get(PORT);
        final String uri = (String) credentials.get(URI);
        String database = null;
        if (credentials.containsKey(DBNAME)) {
            database = (String) credentials.get(DBNAME);
        }
        // When both keys exist, "database" wins over "dbname".
        if (credentials.containsKey(DATABASE)) {
            database = (String) credentials.get(DATABASE);
        }
        final DbCredentialsPostgreSQL credentialsPostgreSQL = new DbCredentialsPostgreSQL(username, password, hostname, port, database, uri);
        if (StringUtils.isEmpty(credentialsPostgreSQL.getUser())) {
            throw new InternalError ("No DB user specified");
        }
        if (StringUtils.isEmpty(credentialsPostgreSQL.getPassword())) {
            throw new InternalError ("No DB password specified");
        }
        // Either a uri or a host is enough to locate the server.
        if (StringUtils.isEmpty(credentialsPostgreSQL.getUrl()) &&
            StringUtils.isEmpty(credentialsPostgreSQL.getHost())) {
            throw new InternalError ("No DB uri and host specified");
        }
        return credentialsPostgreSQL;
    }

    private DbCredentials createH2Credentials() throws InternalError {
        final String username = (String) credentials.get(USERNAME);
        final String password = (String) credentials.get(PASSWORD);
        String database = null;
        if (credentials.containsKey(DBNAME)) {
            database = (String) credentials.get(DBNAME);
        }
        if (credentials.containsKey(DATABASE)) {
            database = (String) credentials.get(DATABASE);
        }
        final DbCredentialsH2 credentialsH2 = new DbCredentialsH2(username, password, database);
        // Only the user is mandatory for H2; an empty password is accepted.
        if (StringUtils.isEmpty(credentialsH2.getUser())) {
            throw new InternalError ("No DB user specified");
        }
        return credentialsH2;
    }
}
