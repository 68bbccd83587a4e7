/*
 * Keeps an ordered list of database credentials and looks them up by database id, takes the last
 * one, or streams them all. The list is copied on construction, so later changes to the caller's
 * list don't reach it.
 */
package com.sap.cloud.mt.subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The SQL databases (PostgreSQL or H2) that hold the tenant schemas.
 */
public class DbIdentifiersSql implements DbIdentifiers {
    private final List<DbCredentials> credentials;

    public DbIdentifiersSql(List<DbCredentials> credentials) {
        this.credentials = new ArrayList<>(credentials);
    }

    public Optional<DbCredentials> getCredentials(String databaseId) {
        // Returns the first match only; databaseId must not be null, as it is the receiver of
        // equals.
        return credentials.stream().filter(c -> databaseId.equals(c.getDatabaseId())).findFirst();
    }

    public Optional<DbCredentials> getLast() {
        return credentials.isEmpty() ? Optional.empty() : Optional.of(credentials.get(credentials.size() - 1));
    }

    public Stream<DbCredentials> asStream() {
        return credentials.stream();
    }

    @Override
    public boolean areSet() {
        return !credentials.isEmpty();
    }

    /**
     * All databases are of one type, the first one's; NONE without databases.
     */
    @Override
    public DB getDB() {
        return credentials.isEmpty() ? DB.NONE : credentials.get(0).getDB();
    }

    @Override
    public DbIdentifiers createCopy() {
        // Copies each credential through its own createCopy, so the copy shares no credential
        // objects with this one.
        return new DbIdentifiersSql(credentials.stream().map(DbCredentials::createCopy).toList());
    }
}
