/*
 * Runs the sidecar subscriber against a local server from SidecarStandIn, started before each test
 * and stopped after it. The first test builds the subscriber through SubscriberFactory and checks
 * the server's tenant set and the exit order, including a failed unsubscribe. The second builds it
 * with the builder, passing the server address as a system property, then starts an asynchronous
 * upgrade and polls its job status.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotSupported;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.json.DeletePayload;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SidecarStandIn;

class SubscriberSidecarImplTest {
    private final RecordingExits recording = new RecordingExits();
    private SidecarStandIn sidecar;

    @BeforeEach
    void startSidecar() throws Exception {
        // A new server per test, so tenants from one test do not show up in the next.
        sidecar = SidecarStandIn.start(0);
    }

    @AfterEach
    void stopSidecar() {
        sidecar.stop();
    }

    @Test
    void subscribeAndUnsubscribeThroughTheFactory() throws Exception {
        Subscriber subscriber = SubscriberFactory.createNewSubscriberForSidecar(sidecar.getUrl(), "https://app.example.com", "-",
                recording.exits(), authority -> { });

        assertEquals("https://t1-app.example.com", subscriber.subscribe("t1", RecordingExits.payload("t1"), "Bearer jwt"));
        subscriber.subscribe("t2", RecordingExits.payload("t2"), "Bearer jwt");
        assertEquals(Set.of("t1", "t2"), sidecar.getTenants());
        subscriber.unsubscribe("t1", new DeletePayload(), "Bearer jwt");
        // Unsubscribing the unknown tenant t9 fails with InternalError after beforeUnsubscribe has
        // run, and no "afterUnsubscribe t9" is expected.
        assertThrows(InternalError.class, () -> subscriber.unsubscribe("t9", new DeletePayload(), "Bearer jwt"));

        assertEquals(Set.of("t2"), sidecar.getTenants());
        assertEquals(List.of("beforeSubscribe t1", "afterSubscribe t1 true", "beforeSubscribe t2", "afterSubscribe t2 true",
                "beforeUnsubscribe t1", "afterUnsubscribe t1", "beforeUnsubscribe t9"), recording.calls);
    }

    @Test
    void upgradeAndStatusThroughTheBuilder() throws Exception {
        // The builder is given no URL, so the address reaches SidecarAccess only through this
        // system property. The property is not cleared afterwards.
        System.setProperty(SidecarAccess.MTX_SIDECAR_DESTINATION, sidecar.getUrl());
        // Polling gives up after ten seconds.
        SidecarAccess access = new SidecarAccess(ProvisioningServiceSpecification.Builder.create()
                .polling(PollingParameters.Builder.create().timeout(Duration.ofSeconds(10)).build()).build());
        Subscriber subscriber = SubscriberSidecarImpl.SubscriberSidecarImplBuilder.create().exits(recording.exits())
                .securityChecker(authority -> { }).sidecarAccess(access).build();
        subscriber.subscribe("t2", RecordingExits.payload("t2"), "Bearer jwt");

        // setupDbTablesAsync answers with JSON, and its jobID is then passed to updateStatus.
        String jobId = (String) Tools.getObjectMapper().readValue(subscriber.setupDbTablesAsync(List.of("t2")), Map.class).get("jobID");

        assertEquals("FINISHED", Tools.getObjectMapper().readValue(subscriber.updateStatus(jobId), Map.class).get("status"));
        // A job id containing a slash is rejected. The sidecar subscriber does not support the
        // synchronous setupDbTables.
        assertThrows(ParameterError.class, () -> subscriber.updateStatus("a/b"));
        assertThrows(NotSupported.class, () -> subscriber.setupDbTables(List.of("t2")));
    }
}
