/*
 * Identifies a SQLite setup by a root directory path and always reports itself as set and of type
 * SQLITE.
 */
package com.sap.cloud.mt.subscription;

import java.nio.file.Path;
import java.util.Objects;

public class DbIdentifiersSqLite implements DbIdentifiers{
    private final Path root;

    public DbIdentifiersSqLite(final Path root) {
        // A null root fails here with NullPointerException instead of later.
        this.root = Objects.requireNonNull(root);
    }

    @Override
    public boolean areSet() {
        return true;
    }

    @Override
    public DB getDB() {
        return DB.SQLITE;
    }

    @Override
    public DbIdentifiers createCopy() {
        return null;
    }

    public Path getRoot() {
        return root;
    }
}
