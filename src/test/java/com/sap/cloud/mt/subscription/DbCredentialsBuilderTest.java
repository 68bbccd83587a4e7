/*
 * Tests DbCredentialsBuilder against a running PostgreSQL and an in-memory H2 database:
 * credentials given as a URI or as separate fields must give the same JDBC URL and a working
 * connection, a URI with several hosts keeps them all, and incomplete credentials make build fail
 * with InternalError.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DbCredentialsBuilderTest {

    private static DbCredentials build(Map<String, Object> map) throws InternalError {
        return DbCredentialsBuilder.create().credentials(map).build();
    }

    @Test
    void postgresFromUriOrFields() throws Exception {
        // The URI build names no database type, while the field build sets POSTGRESQL explicitly
        // with db.
        DbCredentials fromUri = build(Map.of("uri", InstanceLifecycleManagerSqlDbTest.POSTGRES_URI));
        DbCredentials fromFields = DbCredentialsBuilder.create().db(DbIdentifiers.DB.POSTGRESQL).credentials(Map.of(
                "username", "postgres", "password", "postgres", "hostname", "localhost", "port", "5432", "dbname", "postgres")).build();

        for (DbCredentials credentials : new DbCredentials[] {fromUri, fromFields}) {
            assertEquals("jdbc:postgresql://localhost:5432/postgres", credentials.getUrl());
            try (Connection connection = DriverManager.getConnection(credentials.getUrl(), credentials.getUser(), credentials.getPassword())) {
                assertTrue(connection.isValid(5));
            }
        }
        // Both host:port pairs of the URI appear comma-separated in the JDBC URL, in the same
        // order.
        assertEquals("jdbc:postgresql://h1:5432,h2:5433/db", build(Map.of("uri", "postgres://u:p@h1:5432,h2:5433/db")).getUrl());
    }

    @Test
    void refusesMissingValues() {
        // The URI has a user but no password, and the H2 map has a database but no username.
        assertThrows(InternalError.class, () -> build(Map.of("uri", "postgres://u@host:5432/db")));
        assertThrows(InternalError.class, () -> DbCredentialsBuilder.create().db(DbIdentifiers.DB.H2).credentials(Map.of("database", "d")).build());
    }

    @Test
    void h2FromUserAndDatabase() throws Exception {
        DbCredentials credentials = DbCredentialsBuilder.create().db(DbIdentifiers.DB.H2)
                .credentials(Map.of("username", "sa", "database", "credentials")).build();

        try (Connection connection = DriverManager.getConnection(credentials.getUrl(), credentials.getUser(), credentials.getPassword())) {
            assertTrue(connection.isValid(5));
        }
        // For H2 the database entry of the credentials is also the database id.
        assertEquals("credentials", credentials.getDatabaseId());
    }
}
