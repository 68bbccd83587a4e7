/*
 * Tests the streamlined subscriber, which creates tenant containers through an H2 lifecycle
 * manager and sends jobs to a provisioning service at a local SidecarStandIn address. The first
 * test walks through subscribe, a synchronous upgrade, an asynchronous upgrade, a failing upgrade
 * and unsubscribe, then checks the server's tenants and the full exit order. The second makes the
 * first job-status poll answer RUNNING, to show that subscribe keeps polling when no polling
 * parameters are set.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.NotFound;
import com.sap.cloud.mt.subscription.json.DeletePayload;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.SidecarStandIn;

class SubscriberStreamlinedMtxTest {

    @Test
    void subscribeUpgradeAndUnsubscribe() throws Exception {
        SidecarStandIn sidecar = SidecarStandIn.start(0);
        // ProvisioningService takes the server address from this system property, which is not
        // cleared afterwards.
        System.setProperty(ProvisioningService.MTX_PROVISIONING_SERVICE_DESTINATION, sidecar.getUrl());
        RecordingExits recording = new RecordingExits();
        InstanceLifecycleManager ilm = SubscriberImplTest.h2("streamlined");
        // Polls every 10 ms, and the authenticator adds a bearer header to the requests.
        ProvisioningServiceSpecification spec = ProvisioningServiceSpecification.Builder.create()
                .polling(PollingParameters.Builder.create().interval(Duration.ofMillis(10)).build())
                .authenticator(request -> request.addHeader("Authorization", "Bearer token")).build();
        Subscriber subscriber = SubscriberStreamlinedMtx.Builder.create().exits(recording.exits()).securityChecker(authority -> { })
                .instanceLifecycleManager(ilm).provisioningService(new ProvisioningService(spec))
                .baseUiUrl("https://app.example.com").urlSeparator(".").build();
        try {
            assertEquals("https://t1.app.example.com", subscriber.subscribe("t1", RecordingExits.payload("t1"), "jwt"));
            subscriber.subscribe("t2", RecordingExits.payload("t2"), "jwt");
            // Containers are created by hand after subscribe, so the "all" upgrade has t1 and t2
            // to work on.
            ilm.createNewInstance("t1", null, null);
            ilm.createNewInstance("t2", null, null);
            // The exit receives the list as passed, so "all" counts as 1 in "beforeInitDb 1",
            // unlike the in-process subscriber's 2.
            subscriber.setupDbTables(List.of("all"));
            // The asynchronous call records "beforeInitDb 1", but no afterInitDb appears for it in
            // the expected list.
            assertTrue(Tools.getObjectMapper().readValue(subscriber.setupDbTablesAsync(List.of("t1")), Map.class).containsKey("jobID"));
            ilm.createNewInstance("t3", null, null);
            // With container t3, which was never subscribed, the "all" upgrade fails with
            // InternalError and the exit gets "afterInitDb false".
            assertThrows(InternalError.class, () -> subscriber.setupDbTables(List.of("all")));
            subscriber.unsubscribe("t1", new DeletePayload(), "jwt");
            // The unknown tenant t9 gets beforeUnsubscribe and then fails, with no
            // afterUnsubscribe.
            assertThrows(InternalError.class, () -> subscriber.unsubscribe("t9", new DeletePayload(), "jwt"));

            assertEquals(Set.of("t2"), sidecar.getTenants());
            assertEquals(List.of("beforeSubscribe t1", "afterSubscribe t1 true", "beforeSubscribe t2", "afterSubscribe t2 true",
                    "beforeInitDb 1", "afterInitDb true", "beforeInitDb 1", "beforeInitDb 1", "afterInitDb false",
                    "beforeUnsubscribe t1", "afterUnsubscribe t1", "beforeUnsubscribe t9"), recording.calls);
        } finally {
            sidecar.stop();
        }
    }

    @Test
    void jobStillRunningAtFirstPollWithoutPollingParameters() throws Exception {
        SidecarStandIn sidecar = SidecarStandIn.start(0);
        System.setProperty(ProvisioningService.MTX_PROVISIONING_SERVICE_DESTINATION, sidecar.getUrl());
        RecordingExits recording = new RecordingExits();
        // Built with only a url and no polling parameters.
        ProvisioningService provisioningService = new ProvisioningService(ProvisioningServiceSpecification.Builder.create().url(sidecar.getUrl()).build()) {
            // Makes only the first poll answer RUNNING; later polls go to the inherited service
            // call.
            private boolean polled;

            @Override
            public Map<String, Object> determineJobStatus(String jobId) throws InternalError, NotFound {
                if (!polled) {
                    polled = true;
                    return Map.of("status", "RUNNING");
                }
                return super.determineJobStatus(jobId);
            }
        };
        Subscriber subscriber = SubscriberStreamlinedMtx.Builder.create().exits(recording.exits()).securityChecker(authority -> { })
                .instanceLifecycleManager(SubscriberImplTest.h2("running")).provisioningService(provisioningService)
                .baseUiUrl("https://app.example.com").urlSeparator(".").build();
        try {
            assertEquals("https://t1.app.example.com", subscriber.subscribe("t1", RecordingExits.payload("t1"), "jwt"));
            // Subscribe still ends with "afterSubscribe t1 true", so a RUNNING answer leads to
            // another poll rather than a failure.
            assertEquals(List.of("beforeSubscribe t1", "afterSubscribe t1 true"), recording.calls);
        } finally {
            sidecar.stop();
        }
    }
}
