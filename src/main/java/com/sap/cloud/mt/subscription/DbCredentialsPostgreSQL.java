/*
 * Holds PostgreSQL connection data given as separate host, port and database values and/or a
 * connection uri, and builds a JDBC URL from them. getHostsFromUri and getUserFromUri split a
 * uri's authority into hosts, user and password through four helpers. Each helper cuts a string at
 * the first divider; they differ in whether the left or the right part counts as optional.
 */
package com.sap.cloud.mt.subscription;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.sap.cloud.mt.subscription.DbIdentifiers.DB;
import com.sap.cloud.mt.subscription.exceptions.InternalError;

public class DbCredentialsPostgreSQL extends DbCredentials {
    private static final String URL_TEMPLATE = "jdbc:postgresql://{host}:{port}/{database}";
    private static final String URL_TEMPLATE_WITHOUT_PORT = "jdbc:postgresql://{host}/{database}";
    private static final String ORG_POSTGRESQL_DRIVER = "org.postgresql.Driver";
    private final String database;

    public DbCredentialsPostgreSQL(final String user, final String password, final String host,
        final String port, final String database, final String uriStr) throws InternalError {

        super(user, password, host, port, ORG_POSTGRESQL_DRIVER,
                uriStr != null ? uriStr.replaceFirst("^postgres:", "postgresql:") : "");
        this.database = database;
    }

    @Override
    public String getDatabaseId() {
        // An explicit database name wins; otherwise the uri path without its leading slash is
        // used, so "/orders" yields "orders".
        if(StringUtils.isNotEmpty(database)) {
            return database;
        }
        if (uri == null) {
            return "";
        }
        final String path = uri.getPath();
        if(StringUtils.isNotEmpty(path)) {
            return path.substring(1);
        }
        return "";
    }

    @Override
    protected String buildUrl() {
        if(StringUtils.isNotEmpty(getPort())) {
            return URL_TEMPLATE.replace("{host}", getHost())
                    .replace("{port}", getPort()).replace("{database}", getDatabaseId());
        }
        return URL_TEMPLATE_WITHOUT_PORT.replace("{host}", getHost()).replace("{database}", getDatabaseId());
    }

    @Override
    public DB getDB() {
        return DB.POSTGRESQL;
    }
    
    @Override
    public DbCredentials createCopy() {
        return new DbCredentialsPostgreSQL(this);
    }
    
    public DbCredentialsPostgreSQL(final DbCredentialsPostgreSQL dbCredentials) {
        super(dbCredentials);
        this.database = dbCredentials.database;
    }

    @Override
    protected List<HostAndPort> getHostsFromUri(final URI uri) {
        final List<HostAndPort> hostAndPorts = new ArrayList<> ();
        final String authority = uri.getAuthority();
        if(StringUtils.isEmpty(authority)) {
            return hostAndPorts;
        }
        // Everything after the first "@" lists the hosts, e.g. "u:p@h1:5432,h2" gives h1 with port
        // 5432 and h2 with an empty port.
        final String hostsStr = optionalADividerB_getB("@",authority);
        final String[] hosts = hostsStr.split(",");
        Arrays.stream(hosts).forEach(h -> {
            final HostAndPort hostAndPort = new HostAndPort();
            hostAndPort.host = aDividerOptionalB_getA(":", h);
            hostAndPort.port = aDividerOptionalB_getB(":", h);
            hostAndPorts.add(hostAndPort);
        });
        return hostAndPorts;
    }

    @Override
    protected UserAndPassword getUserFromUri(final URI uri) {
        final UserAndPassword userAndPassword = new UserAndPassword();
        userAndPassword.user = "";
        userAndPassword.password = "";
        final String authority = uri.getAuthority();
        if(StringUtils.isEmpty(authority)) {
            return userAndPassword;
        }
        // The text before the first "@" holds the user info; without "@", user and password stay
        // empty, and "u:p:x" gives user u and password "p:x".
        final String userStr = optionalADividerB_getA("@", authority);
        userAndPassword.user = aDividerOptionalB_getA(":", userStr);
        userAndPassword.password = aDividerOptionalB_getB(":", userStr);
        return userAndPassword;
    }

    /**
     * Treats the part before the divider as optional and returns "" when the divider is absent;
     * split with limit 2 cuts only at the first occurrence.
     */
    private String optionalADividerB_getA(final String divider, final String str) {
        if(!str.contains(divider)) {
            return "";
        }
        final String[] components = str.split(divider, 2);
        return components[0];
    }

    private String optionalADividerB_getB(final String divider, final String str) {
        if(!str.contains(divider)) {
            return str;
        }
        final String[] components = str.split(divider, 2);
        return components[1];
    }

    /**
     * Treats the part after the divider as optional: getA returns the whole string and getB
     * returns "" when the divider is absent.
     */
    private String aDividerOptionalB_getA(final String divider, final String str) {
        if(!str.contains(divider)) {
            return str;
        }
        final String[] components = str.split(divider, 2);
        return components[0];
    }

    private String aDividerOptionalB_getB(final String divider, final String str) {
        if(!str.contains(divider)) {
            return "";
        }
        final String[] components = str.split(divider, 2);
        return components[1];
    }
}
