/*
 * Sends outcome callbacks through callSaasRegistry to a local server from SaasRegistryStandIn. It
 * checks the bearer header built from the token supplier, the JSON body for success and for
 * failure, and that an unknown path raises InternalError. A second subscriber, built without a
 * SaasRegistry, must fail with a fixed message.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.tools.api.ResilienceConfig;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.SaasRegistryStandIn;

class SaasRegistryTest {

    @Test
    void callbackReportsTheOutcome() throws Exception {
        SaasRegistryStandIn registry = SaasRegistryStandIn.start(0);
        String base = "http://localhost:" + registry.getPort();
        // The token is valid for ten minutes, and its value must appear in the server's recorded
        // Authorization header as "Bearer token".
        SaasRegistry saasRegistry = new SaasRegistry(() -> new OAuth2TokenResponse("token", Instant.now().plusSeconds(600)));
        Subscriber subscriber = SubscriberFactory.createNewSubscriber(SubscriberImplTest.h2("saas"), (info, tenant) -> { },
                null, null, new RecordingExits().exits(), authority -> { }, saasRegistry);
        try {
            subscriber.callSaasRegistry(true, "done", "https://t1.app.example", base + SaasRegistryStandIn.CALLBACK_PATH + "1/result");
            // A failure passes a null URL, so the expected failure body has only status and
            // message and no subscriptionUrl key.
            subscriber.callSaasRegistry(false, "broken", null, base + SaasRegistryStandIn.CALLBACK_PATH + "2/result");

            SaasRegistryStandIn.Callback ok = registry.getCallbacks().get(0);
            assertEquals("Bearer token", ok.authorization());
            assertEquals(Map.of("status", "SUCCEEDED", "message", "done", "subscriptionUrl", "https://t1.app.example"),
                    Tools.getObjectMapper().readValue(ok.body(), Map.class));
            assertEquals(Map.of("status", "FAILED", "message", "broken"),
                    Tools.getObjectMapper().readValue(registry.getCallbacks().get(1).body(), Map.class));
            // A path the server does not know makes the call fail with InternalError.
            assertThrows(InternalError.class, () -> subscriber.callSaasRegistry(true, "done", null, base + "/unknown"));
        } finally {
            registry.stop();
        }
        // This runs after stop(). The error message asserted below ties the failure to the missing
        // registry, not to the stopped server.
        Subscriber withoutRegistry = SubscriberStreamlinedMtx.Builder.create().exits(new RecordingExits().exits())
                .securityChecker(authority -> { }).instanceLifecycleManager(SubscriberImplTest.h2("saas"))
                .provisioningService(new ProvisioningService(ProvisioningServiceSpecification.Builder.create()
                        .resilienceConfig(ResilienceConfig.NONE).build())).build();
        InternalError error = assertThrows(InternalError.class, () -> withoutRegistry.callSaasRegistry(true, "done", null, base));
        assertEquals("No saas registry provided", error.getMessage());
    }
}
