/*
 * Drives an InstanceLifecycleManager built on a ServiceManager through the life of tenant
 * containers against a ServiceManagerStandIn started anew for each test: creating instances with
 * bindings, listing tenants, reading credentials and status, creating the lib container, and
 * deleting. The helpers read the instances and bindings the ServiceManagerStandIn recorded, so
 * each step is checked both through the manager and on the Service Manager side.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.InstanceLifecycleManager.ContainerStatus;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ServiceManagerStandIn;

class InstanceLifecycleManagerImplTest {
    private ServiceManagerStandIn standIn;

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = ServiceManagerStandIn.start(0);
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop();
    }

    /**
     * Returns the credentials of the binding whose service_instance_id matches, and throws
     * NoSuchElementException if no binding does.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> credentialsOfInstance(String instanceId) {
        return standIn.getBindings().stream()
                .filter(b -> instanceId.equals(b.get("service_instance_id")))
                .map(b -> (Map<String, Object>) b.get("credentials"))
                .findFirst().orElseThrow();
    }

    private List<Object> tenantLabels() {
        // One entry per recorded instance, in recorded order: the raw tenant_id label value, a
        // list of tenant ids.
        return standIn.getInstances().stream().<Object>map(i -> ((Map<?, ?>) i.get("labels")).get("tenant_id")).toList();
    }

    @Test
    void eachTenantGetsAServiceInstanceWithABinding() throws Exception {
        ServiceManager sm = new ServiceManager(standIn.getUrl(), "sm-" + UUID.randomUUID(),
                () -> new OAuth2TokenResponse("token", Instant.now().plusSeconds(600)));
        InstanceLifecycleManager ilm = InstanceLifecycleManagerBuilder.create().serviceManager(sm).build();
        // No instance exists yet, so the manager knows no database credentials; this turns true
        // once the instances below are created.
        assertFalse(ilm.knowsDbCredentials());

        // t1 gets provisioning parameters made for database db1, t2 empty ones; db1 then shows up
        // as t1's database id and in the lib container's tenant id.
        ilm.createNewInstance("t1", ilm.createProvisioningParameters("db1"), new BindingParameters());
        ilm.createNewInstance("t2", new ProvisioningParameters(), new BindingParameters());

        assertEquals(List.of(List.of("t1"), List.of("t2")), tenantLabels());
        assertEquals(2, standIn.getBindings().size());
        assertEquals(Set.of("t1", "t2"), ilm.getAllTenants(true));
        assertTrue(ilm.knowsDbCredentials());

        DataSourceInfo t1 = ilm.getDataSourceInfo("t1", false);
        Map<String, Object> credentials = credentialsOfInstance(t1.getId());
        assertEquals(credentials.get("schema"), t1.getSchema());
        assertEquals(credentials.get("user"), t1.getUser());
        assertEquals(credentials.get("hdi_user"), t1.getHdiUser());
        assertEquals("db1", t1.getDatabaseId());
        assertEquals(ContainerStatus.OK, ilm.getContainerStatus("t1"));
        assertEquals(ContainerStatus.DOES_NOT_EXIST, ilm.getContainerStatus("t3"));
        assertTrue(ilm.hasCredentials("t2", false));
        assertFalse(ilm.hasCredentials("t3", false));

        // With db1 the only database id known, exactly one lib container is created, with tenant
        // id MT_LIB_TENANT-db1.
        List<DataSourceInfo> libContainers = ilm.createAndGetLibContainers(null);
        assertEquals(List.of("MT_LIB_TENANT-db1"), libContainers.stream().map(DataSourceInfo::getTenantId).toList());
        assertEquals("db1", libContainers.get(0).getDatabaseId());

        ilm.deleteInstance("t1");
        // Deleting a tenant that has no instance is expected to pass without an exception.
        ilm.deleteInstance("unknown");
        assertEquals(Set.of("t2"), ilm.getAllTenants(true));
        // t1's instance and binding are gone while the lib container's instance remains, leaving
        // two instances and two bindings.
        assertEquals(List.of(List.of("t2"), List.of("MT_LIB_TENANT-db1")), tenantLabels());
        assertEquals(2, standIn.getBindings().size());
    }
}
