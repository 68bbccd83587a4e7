/*
 * Drives the in-process subscriber from SubscriberFactory against H2 and SQLite databases with
 * Liquibase changelogs. It checks schema deployment, removal of containers on unsubscribe and on
 * failure, exit order, and that exits cannot alter the caller's payload. h2 builds an instance
 * lifecycle manager for a named H2 database, and other test classes reuse it. hasBooks opens a
 * JDBC connection for a tenant's data source and looks for a BOOKS table in its schema.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.InstanceLifecycleManager.ContainerStatus;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotSupported;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.exits.Exits;
import com.sap.cloud.mt.subscription.exits.SubscribeExit;
import com.sap.cloud.mt.subscription.exits.UnSubscribeExit;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubscriberImplTest {
    private final RecordingExits recording = new RecordingExits();

    /**
     * Package-private and static so the other test classes in this package can reuse it, each with
     * its own database name.
     */
    static InstanceLifecycleManager h2(String database) throws InternalError {
        return InstanceLifecycleManagerBuilder.create()
                .addDbCredentials(DbIdentifiers.DB.H2, Map.of("username", "sa", "database", database)).build();
    }

    private Subscriber subscriber(InstanceLifecycleManager ilm, String changelog) throws InternalError {
        return SubscriberFactory.createNewSubscriber(ilm, new DbDeployerLiquibase(new LiquibaseParameters(changelog, null, null)),
                "https://app.example.com", "-", recording.exits(), authority -> { });
    }

    static boolean hasBooks(DataSourceInfo info) throws Exception {
        // try-with-resources closes the result set first and then the connection.
        try (Connection connection = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
             ResultSet tables = connection.getMetaData().getTables(null, info.getSchema(), null, null)) {
            boolean found = false;
            while (tables.next()) {
                // Scans every table row, and the match ignores case, so a table named books or
                // BOOKS both count.
                found |= tables.getString("TABLE_NAME").equalsIgnoreCase("BOOKS");
            }
            return found;
        }
    }

    @Test
    void subscribeDeploysTheSchemaAndUnsubscribeDeletesIt() throws Exception {
        InstanceLifecycleManager ilm = h2("subscribe");
        Subscriber subscriber = subscriber(ilm, "db/changelog.xml");

        // Subscribe returns the URL derived from subdomain t1, and the BOOKS table must then exist
        // in the tenant's schema.
        assertEquals("https://t1-app.example.com", subscriber.subscribe("t1", RecordingExits.payload("t1"), "jwt"));
        assertTrue(hasBooks(ilm.getDataSourceInfo("t1", false)));
        subscriber.unsubscribe("t1", new DeletePayload(), "jwt");

        // Unsubscribe removes the container, not just its tables.
        assertEquals(ContainerStatus.DOES_NOT_EXIST, ilm.getContainerStatus("t1"));
        assertEquals(List.of("beforeSubscribe t1", "afterSubscribe t1 true", "beforeUnsubscribe t1", "afterUnsubscribe t1"),
                recording.calls);
    }

    @Test
    void failedDeploymentRemovesTheNewContainer() throws Exception {
        InstanceLifecycleManager ilm = h2("broken");
        Subscriber subscriber = subscriber(ilm, "db/broken-changelog.xml");

        // The broken changelog makes deployment fail. The subscriber must then drop the container
        // it just created and report false to the after-subscribe exit.
        assertThrows(InternalError.class, () -> subscriber.subscribe("t1", RecordingExits.payload("t1"), "jwt"));

        assertEquals(ContainerStatus.DOES_NOT_EXIST, ilm.getContainerStatus("t1"));
        assertEquals(List.of("beforeSubscribe t1", "afterSubscribe t1 false"), recording.calls);
    }

    @Test
    void setupDbTablesDeploysEveryTenant() throws Exception {
        InstanceLifecycleManager ilm = h2("setup");
        // These containers are created directly, without subscribe, so setupDbTables has to find
        // them by itself.
        ilm.createNewInstance("t1", null, null);
        ilm.createNewInstance("t2", null, null);
        Subscriber subscriber = subscriber(ilm, "db/changelog.xml");

        // For this subscriber, "all" expands to every existing container: two here, as
        // "beforeInitDb 2" shows.
        subscriber.setupDbTables(List.of("all"));

        assertTrue(hasBooks(ilm.getDataSourceInfo("t1", false)) && hasBooks(ilm.getDataSourceInfo("t2", false)));
        assertEquals(List.of("beforeInitDb 2", "afterInitDb true"), recording.calls);
        // A tenant id containing a slash is rejected. Job status is not supported in process, so
        // updateStatus throws NotSupported.
        assertThrows(ParameterError.class, () -> subscriber.setupDbTables(List.of("t1/x")));
        assertThrows(NotSupported.class, () -> subscriber.updateStatus("job"));
    }

    @Test
    void subscribeDeploysIntoAnExistingSqliteFile(@TempDir Path root) throws Exception {
        // An empty sqlite_t1.db already exists for tenant t1. Subscribe is expected to deploy into
        // it rather than fail.
        Files.createFile(root.resolve("sqlite_t1.db"));
        InstanceLifecycleManager ilm = InstanceLifecycleManagerBuilder.create().dbIdentifiers(new DbIdentifiersSqLite(root)).build();

        subscriber(ilm, "db/changelog.xml").subscribe("t1", RecordingExits.payload("t1"), "jwt");

        assertTrue(hasBooks(ilm.getDataSourceInfo("t1", false)));
    }

    @Test
    void exitsGetCopiesOfThePayload() throws Exception {
        SubscriptionPayload payload = RecordingExits.payload("t1");
        // Both subscribe exits empty the map they receive, and the dependency, init-db and
        // unsubscribe hooks are null.
        Exits exits = new Exits(new UnSubscribeExit() { }, new SubscribeExit() { }, null, null,
                (tenant, copy) -> {
                    copy.getMap().clear();
                    return null;
                }, (tenant, copy, ok) -> copy.getMap().clear(), null, null);

        SubscriberFactory.createNewSubscriber(h2("copies"), new DbDeployerLiquibase(new LiquibaseParameters("db/changelog.xml", null, null)),
                null, null, exits, authority -> { }).subscribe("t1", payload, "jwt");

        // The caller's payload still holds its subscriber entry after both exits cleared theirs.
        assertEquals(Map.of("subaccountSubdomain", "t1"), payload.getMap().get("subscriber"));
    }
}
