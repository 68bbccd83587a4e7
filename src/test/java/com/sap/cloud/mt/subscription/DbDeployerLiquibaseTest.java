/*
 * Runs db/changelog.xml through DbDeployerLiquibase into a newly created tenant of a
 * PostgreSQL-backed InstanceLifecycleManager and checks that the books data arrives, then checks
 * that populating a schema of a deleted tenant fails.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DbDeployerLiquibaseTest {

    @Test
    void populateRunsTheChangelogInTheTenantSchema() throws Exception {
        InstanceLifecycleManager ilm = InstanceLifecycleManagerBuilder.create()
                .addDbCredentials(Map.of("uri", InstanceLifecycleManagerSqlDbTest.POSTGRES_URI)).build();
        // Deleting first removes what an earlier run left, so the create starts from no container.
        ilm.deleteInstance("deploy");
        ilm.createNewInstance("deploy", null, null);
        DbDeployerLiquibase deployer = new DbDeployerLiquibase(new LiquibaseParameters("db/changelog.xml", null, null));

        deployer.populate(ilm.getDataSourceInfo("deploy", false), "deploy");

        assertTrue(SubscriberImplTest.hasBooks(ilm.getDataSourceInfo("deploy", false)));
        ilm.deleteInstance("deploy");
        // Points at schema MT-deploy, which the test expects to be gone after the delete, so
        // populate on it must throw InternalError.
        DataSourceInfo missing = DataSourceInfoBuilder.createBuilder().url("jdbc:postgresql://localhost:5432/postgres")
                .user("postgres").password("postgres").schema("MT-deploy").build();
        assertThrows(InternalError.class, () -> deployer.populate(missing, "deploy"));
    }
}
