package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cloud.mt.subscription.InstanceLifecycleManager.ContainerStatus;
import com.sap.cloud.mt.subscription.exceptions.UnknownTenant;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class InstanceLifecycleManagerSqlDbTest {
    /** The PostgreSQL server that .ci/test starts. */
    static final String POSTGRES_URI = "postgres://postgres:postgres@localhost:5432/postgres";

    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgres"})
    void tenantSchemas(String db) throws Exception {
        InstanceLifecycleManagerBuilder builder = InstanceLifecycleManagerBuilder.create();
        InstanceLifecycleManager ilm = (db.equals("h2")
                ? builder.addDbCredentials(DbIdentifiers.DB.H2, Map.of("username", "sa", "database", "schemas"))
                : builder.addDbCredentials(Map.of("uri", POSTGRES_URI))).build();
        String dbId = db.equals("h2") ? "schemas" : "postgres";
        for (String tenant : ilm.getAllTenants(true)) {
            ilm.deleteInstance(tenant);
        }
        ilm.deleteInstance(ilm.getMtLibContainerName(dbId));

        ilm.createNewInstance("t1", null, null);
        ilm.createNewInstance("t2", new ProvisioningParameters(), new BindingParameters());
        List<DataSourceInfo> libContainers = ilm.createAndGetLibContainers(null);

        assertEquals(Set.of("t1", "t2"), ilm.getAllTenants(true));
        assertEquals(ContainerStatus.OK, ilm.getContainerStatus("t1"));
        DataSourceInfo info = ilm.getDataSourceInfo("t1", false);
        assertEquals(List.of("MT-t1", db.equals("h2") ? "sa" : "postgres", dbId),
                List.of(info.getSchema(), info.getUser(), info.getDatabaseId()));
        assertEquals("MT-MT_LIB_TENANT-" + dbId, libContainers.get(0).getSchema());
        ilm.deleteInstance("t1");
        assertEquals(ContainerStatus.DOES_NOT_EXIST, ilm.getContainerStatus("t1"));
        assertThrows(UnknownTenant.class, () -> ilm.checkThatTenantExists("t1"));
    }

    @Test
    void databaseIdPicksTheDatabase() throws Exception {
        InstanceLifecycleManager ilm = InstanceLifecycleManagerBuilder.create()
                .addDbCredentials(DbIdentifiers.DB.H2, Map.of("username", "sa", "database", "first"))
                .addDbCredentials(DbIdentifiers.DB.H2, Map.of("username", "sa", "database", "second")).build();

        ilm.createNewInstance("t1", new ProvisioningParameters(Map.of("database_id", "first")), null);
        ilm.createNewInstance("t2", null, null);

        assertEquals("first", ilm.getDataSourceInfo("t1", false).getDatabaseId());
        assertEquals("second", ilm.getDataSourceInfo("t2", false).getDatabaseId());
        assertEquals(Map.of("database_id", "first"), ilm.getAllTenantInfos(false).get("t1").getAdditionalProperties());
    }

    @Test
    void sqliteTenantsAreTheirFiles(@TempDir Path root) throws Exception {
        Files.createFile(root.resolve("sqlite_t1.db"));
        Files.createFile(root.resolve("db_t2.sqlite"));
        InstanceLifecycleManager ilm = InstanceLifecycleManagerBuilder.create().dbIdentifiers(new DbIdentifiersSqLite(root)).build();

        assertEquals(Set.of("t1", "t2"), ilm.getAllTenants(true));
        assertEquals("jdbc:sqlite:" + root.resolve("./db_t2.sqlite") + "?open_mode=2", ilm.getDataSourceInfo("t2", false).getUrl());
        assertEquals(ContainerStatus.DOES_NOT_EXIST, ilm.getContainerStatus("t3"));
        assertThrows(UnknownTenant.class, () -> ilm.getDataSourceInfo("t3", false));
    }
}
