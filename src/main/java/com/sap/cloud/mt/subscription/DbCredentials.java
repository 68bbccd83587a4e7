/*
 * Normalises the credentials of one database, which may come as separate values, inside a URI, or
 * both. The constructor parses the optional URI, lets the subclass read user, password and hosts
 * from it, and fills in only the values the caller left empty. The subclass builds the JDBC URL,
 * names the database type and makes copies. Host and port are never null afterwards; user and
 * password may be.
 */
package com.sap.cloud.mt.subscription;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.sap.cloud.mt.subscription.DbIdentifiers.DB;
import com.sap.cloud.mt.subscription.exceptions.InternalError;

/**
 * Credentials of one database. Values missing from the fields are taken from the uri; several hosts
 * in the uri go together, each with its port, into the host.
 */
public abstract class DbCredentials {
    /**
     * The parsed uri without a leading "jdbc:", or null without one.
     */
    protected URI uri;
    private final String user;
    private final String password;
    private final String host;
    private final String port;
    private final String driver;

    protected DbCredentials(final String user, final String password, final String host, final String port,
                            final String driver, final String uriStr) throws InternalError {
        this.driver = driver;
        try {
            this.uri = StringUtils.isEmpty(uriStr) ? null : new URI(StringUtils.removeStart(uriStr, "jdbc:"));
        } catch (URISyntaxException e) {
            throw new InternalError("The database uri is not valid", e);
        }
        final UserAndPassword fromUri = uri != null ? getUserFromUri(uri) : new UserAndPassword();
        this.user = StringUtils.isNotEmpty(user) ? user : fromUri.user;
        this.password = StringUtils.isNotEmpty(password) ? password : fromUri.password;
        final List<HostAndPort> hosts = uri != null ? getHostsFromUri(uri) : List.of();
        String hostFound = host;
        String portFound = port;
        // An explicit host wins and keeps the given port as is. Otherwise one URI host supplies
        // the host and, if no port was given, the port. Several hosts are joined as host:port
        // pairs, e.g. h1:5432 and h2 without port give "h1:5432,h2", and the port becomes empty
        // since each host carries its own.
        if (StringUtils.isEmpty(host) && hosts.size() == 1) {
            hostFound = hosts.get(0).host;
            portFound = StringUtils.isNotEmpty(port) ? port : hosts.get(0).port;
        } else if (StringUtils.isEmpty(host) && hosts.size() > 1) {
            hostFound = hosts.stream().map(h -> StringUtils.isEmpty(h.port) ? h.host : h.host + ":" + h.port)
                    .collect(Collectors.joining(","));
            portFound = "";
        }
        this.host = StringUtils.defaultString(hostFound);
        this.port = StringUtils.defaultString(portFound);
    }

    /**
     * Copies every field; the URI object is shared, which java.net.URI allows since it is
     * immutable.
     */
    protected DbCredentials(final DbCredentials dbCredentials) {
        this.uri = dbCredentials.uri;
        this.user = dbCredentials.user;
        this.password = dbCredentials.password;
        this.host = dbCredentials.host;
        this.port = dbCredentials.port;
        this.driver = dbCredentials.driver;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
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

    /**
     * @return the JDBC URL of the database
     */
    public String getUrl() {
        return buildUrl();
    }

    public abstract String getDatabaseId();

    public abstract DB getDB();

    public abstract DbCredentials createCopy();

    protected abstract String buildUrl();

    protected abstract List<HostAndPort> getHostsFromUri(URI uri);

    protected abstract UserAndPassword getUserFromUri(URI uri);

    protected static class HostAndPort {
        String host;
        String port;
    }

    protected static class UserAndPassword {
        String user;
        String password;
    }
}
