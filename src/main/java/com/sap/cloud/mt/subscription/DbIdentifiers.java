/*
 * Lists the supported database kinds and declares a copyable identifier contract.
 */
package com.sap.cloud.mt.subscription;

public interface DbIdentifiers {
    static public enum DB {
        HANA,
        POSTGRESQL,
        H2,
        NONE,
        SQLITE
    }

    boolean areSet();
    DB getDB();
    DbIdentifiers createCopy();
}
