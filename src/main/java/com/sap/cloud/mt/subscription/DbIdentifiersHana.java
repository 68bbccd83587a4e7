package com.sap.cloud.mt.subscription;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the HANA databases that hold tenant containers.
 */
public class DbIdentifiersHana implements DbIdentifiers {
    private final Set<String> dbIds;

    public DbIdentifiersHana(Set<String> dbIds) {
        this.dbIds = new HashSet<>(dbIds);
    }

    /**
     * @return a copy of the ids
     */
    public synchronized Set<String> getDbIds() {
        return new HashSet<>(dbIds);
    }

    public synchronized void add(String dbId) {
        dbIds.add(dbId);
    }

    @Override
    public synchronized boolean areSet() {
        return !dbIds.isEmpty();
    }

    @Override
    public DB getDB() {
        return DB.HANA;
    }

    @Override
    public DbIdentifiers createCopy() {
        return new DbIdentifiersHana(getDbIds());
    }
}
