/*
 * Describes an in-memory H2 database by user, password and database name, with no host, port or
 * uri. The JDBC URL is built from the name and from the version of the H2 driver found on the
 * classpath, and copies carry over the name while reading that version again.
 */
package com.sap.cloud.mt.subscription;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.sap.cloud.mt.subscription.DbIdentifiers.DB;
import com.sap.cloud.mt.subscription.exceptions.InternalError;

public class DbCredentialsH2 extends DbCredentials {
    private static final String ORG_H2_DRIVER = "org.h2.Driver";
    private final String database;
    private final String h2PackageVersion;

    public DbCredentialsH2(final String user, final String password, final String database) throws InternalError {
        super(user, password, "", "", ORG_H2_DRIVER, "");
        // Read once per instance; fails with RuntimeException when the H2 driver class cannot be
        // loaded.
        this.h2PackageVersion = DbCredentialsH2.getH2PackageVersion();
        this.database = database;
    }

    @Override
    public String getDatabaseId() {
        return database;
    }

    @Override
    protected String buildUrl() {
        // 1.x drivers get lower-case and case-insensitive identifier options, later ones a
        // primary-strength collation; DB_CLOSE_DELAY=-1 keeps the in-memory database alive after
        // its last connection closes.
        if (h2PackageVersion.startsWith("1.")) {
            return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;";
        } else {
            return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;COLLATION=DEFAULT_EN STRENGTH PRIMARY;";
        }
    }
    
    @Override
    public DB getDB() {
        return DB.H2;
    }
    
    @Override
    public DbCredentials createCopy() {
        return new DbCredentialsH2(this);
    }
    
    public DbCredentialsH2(final DbCredentialsH2 dbCredentials) {
        super(dbCredentials);
        this.database = dbCredentials.database;
        h2PackageVersion = DbCredentialsH2.getH2PackageVersion();
    }

    @Override
    protected List<HostAndPort> getHostsFromUri(final URI uri) {
        return new ArrayList<> ();
    }

    @Override
    protected UserAndPassword getUserFromUri(final URI uri) {
        return new UserAndPassword();
    }

    static String getH2PackageVersion() {
        try {
            final Class<?> c = Class.forName(ORG_H2_DRIVER);
            return c.getPackage().getImplementationVersion();
        } catch(final ClassNotFoundException e) {
            throw new RuntimeException("Class " + ORG_H2_DRIVER + " not available");
        }
    }
}
