/*
 * Covers static helpers of Tools and MtxTools: tenant id checks, the payloads sent to the sidecar
 * and to the provisioning service, polling a job until it ends, and reading a job id from a
 * response. response builds a 202 ServiceResponse with an optional body and headers for the job id
 * cases.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.exceptions.ParameterError;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.cloud.mt.tools.api.ServiceResponse;
import com.sap.cloud.mt.tools.exception.InternalException;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

class ToolsTest {

    @Test
    void tenantIds() throws Exception {
        // Mixed case, underscore and hyphen are accepted, as in a_b-C.
        Tools.checkExternalTenantIds(List.of("t1", "a_b-C"));
        // Every id in this list must be rejected. The id is passed as the assertion message, so a
        // failing case names itself.
        for (String id : List.of("MT_LIB_TENANT-db", "t0", "x_migrated", "TENANT-1", "a/b", "a b", "")) {
            assertThrows(ParameterError.class, () -> Tools.checkExternalTenantId(id), id);
        }
    }

    @Test
    void payloadForSidecarCarriesTheOptions() {
        InstanceCreationOptions options = new InstanceCreationOptions();
        options.getProvisioningParameters().put("database_id", "db1");
        SubscriptionPayload payload = new SubscriptionPayload(Map.of("subscribedTenantId", "t1"));

        // The sidecar payload gains eventType CREATE and nests the provisioning parameters under
        // _application_, sap, service-manager. The provisioning service payload, built with null
        // options, stays equal to the input map.
        Map<String, Object> sidecar = Tools.getSubscriptionPayloadForSidecar(payload, new ServiceCreateOptions(options));
        Map<String, Object> provisioning = Tools.getProvisioningServicePayload(payload, new ServiceCreateOptions(null));

        assertEquals("CREATE", sidecar.get("eventType"));
        assertEquals(Map.of("sap", Map.of("service-manager", Map.of("provisioning_parameters", Map.of("database_id", "db1")))),
                sidecar.get("_application_"));
        assertEquals(Map.of("subscribedTenantId", "t1"), provisioning);
    }

    @Test
    void waitForCompletionEndsWithTheJob() {
        // Five-second timeout with 1 ms between polls.
        PollingParameters polling = PollingParameters.Builder.create().timeout(Duration.ofSeconds(5)).interval(Duration.ofMillis(1)).build();
        // Each poll takes the next state, so the job ends with FINISHED on the third poll.
        Iterator<String> states = List.of("QUEUED", "RUNNING", "FINISHED").iterator();

        assertTrue(MtxTools.waitForCompletion("job", id -> Map.of("status", states.next()), polling).isOk());
        // FAILED, an unknown status and a map without a status all end with an InternalError
        // inside the result rather than a thrown one.
        for (Map<String, Object> status : List.of(Map.<String, Object>of("status", "FAILED"), Map.<String, Object>of("status", "ODD"),
                Map.<String, Object>of())) {
            assertInstanceOf(InternalError.class, MtxTools.waitForCompletion("job", id -> status, polling).getException());
        }
        // With a zero timeout, a job still RUNNING gives a not-ok result instead of waiting.
        PollingParameters noTime = PollingParameters.Builder.create().timeout(Duration.ZERO).build();
        assertTrue(MtxTools.waitForCompletion("job", id -> Map.of("status", "RUNNING"), noTime).isNotOk());
    }

    @Test
    void extractJobIdFromHeaderLocationOrBody() throws Exception {
        // The X-Job-Id header wins over the jobID in the body.
        assertEquals("a", MtxTools.extractJobId(response("{\"jobID\":\"c\"}", new BasicNameValuePair("X-Job-Id", "a"))));
        // Without that header, the last segment of a /-/cds/jobs/ Location path is taken, giving
        // "b".
        assertEquals("b", MtxTools.extractJobId(response(null, new BasicNameValuePair("Location", "/-/cds/jobs/b"))));
        assertEquals("c", MtxTools.extractJobId(response("{\"jobID\":\"c\"}")));
        // An empty body, or a Location of another form, throws InternalException.
        assertThrows(InternalException.class, () -> MtxTools.extractJobId(response("{}")));
        assertThrows(InternalException.class,
                () -> MtxTools.extractJobId(response(null, new BasicNameValuePair("Location", "/jobs/pollJob(ID='x')"))));
    }

    /**
     * Status 202 with the given headers; the body may be null.
     */
    private static ServiceResponse<String> response(String body, NameValuePair... headers) {
        return new ServiceResponse<>(202, headers, body);
    }
}
