/*
 * Runs the same checks against the in-process, sidecar and streamlined Subscriber kinds, which
 * build creates from a kind name. It also checks dedicated-key encryption on SubscriberImpl. One
 * RecordingExits per test instance feeds every subscriber, so its url, options and calls carry
 * across the builds inside one test. The checks cover how the subscribe URL is derived and the
 * dependency list. They also cover that a refusing SecurityChecker blocks every entry point before
 * any exit fires, and that the encryption mode and subscription context reach container creation
 * in the provisioning parameters.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cloud.mt.subscription.exceptions.AuthorityError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.json.DeletePayload;
import com.sap.cloud.mt.subscription.json.SubscriptionPayload;
import com.sap.cloud.mt.tools.api.ResilienceConfig;
import com.sap.xsa.core.instancemanager.client.InstanceCreationOptions;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/**
 * What all three Subscribers share: the subscription URL, the dependencies and the authority checks.
 */
class SubscriberContractTest {
    private final RecordingExits recording = new RecordingExits();

    /**
     * Any kind other than "inProcess" or "sidecar" falls through to the streamlined subscriber.
     * Every build takes a fresh exits() from the same recording, so fields set on recording
     * beforehand apply to the built subscriber.
     */
    private Subscriber build(String kind, String baseUiUrl, String urlSeparator, SecurityChecker checker) throws InternalError {
        ProvisioningServiceSpecification spec = ProvisioningServiceSpecification.Builder.create()
                .resilienceConfig(ResilienceConfig.NONE).build();
        InstanceLifecycleManager ilm = SubscriberImplTest.h2("contract");
        switch (kind) {
            case "inProcess":
                return SubscriberFactory.createNewSubscriber(ilm, (info, tenant) -> { }, baseUiUrl, urlSeparator,
                        recording.exits(), checker);
            // The sidecar kind takes no instance lifecycle manager, so ilm goes unused in this
            // branch.
            case "sidecar":
                return SubscriberSidecarImpl.SubscriberSidecarImplBuilder.create().baseUiUrl(baseUiUrl).urlSeparator(urlSeparator)
                        .exits(recording.exits()).securityChecker(checker).sidecarAccess(new SidecarAccess(spec)).build();
            default:
                return SubscriberStreamlinedMtx.Builder.create().baseUiUrl(baseUiUrl).urlSeparator(urlSeparator)
                        .exits(recording.exits()).securityChecker(checker).instanceLifecycleManager(ilm)
                        .provisioningService(new ProvisioningService(spec)).build();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"inProcess", "sidecar", "streamlined"})
    void subscribeUrlAndDependencies(String kind) throws Exception {
        SubscriptionPayload payload = RecordingExits.payload("t1");

        assertEquals("https://t1-app.example.com", build(kind, "https://app.example.com/ui", "-", a -> { }).getSubscribeUrl(payload));
        // Without a base URL, the subscriber returns this fixed message instead of a URL.
        assertEquals("tenant successfully subscribed - no application URL provided",
                build(kind, null, null, a -> { }).getSubscribeUrl(payload));
        // A base URL without a separator is rejected with InternalError.
        assertThrows(InternalError.class, () -> build(kind, "https://app.example.com", null, a -> { }).getSubscribeUrl(payload));
        // Once the subscribe exit supplies its own uiURL, that URL wins over the base URL and
        // separator.
        recording.url = new URL("https://own.example.com");
        assertEquals("https://own.example.com", build(kind, "https://app.example.com", "-", a -> { }).getSubscribeUrl(payload));
        // The dependency list comes from the exit's single "audit" entry.
        assertEquals("audit", build(kind, null, null, a -> { }).getApplicationDependencies().get(0).xsappname);
    }

    @ParameterizedTest
    @ValueSource(strings = {"inProcess", "sidecar", "streamlined"})
    void refusedAuthorityStopsBeforeAnyExit(String kind) throws Exception {
        // This checker refuses every authority it is asked about and names it in the message.
        Subscriber subscriber = build(kind, null, null, authority -> {
            throw new AuthorityError("no " + authority);
        });

        assertThrows(AuthorityError.class, () -> subscriber.subscribe("t1", RecordingExits.payload("t1"), "jwt"));
        assertThrows(AuthorityError.class, () -> subscriber.unsubscribe("t1", new DeletePayload(), "jwt"));
        assertThrows(AuthorityError.class, () -> subscriber.setupDbTables(List.of("t1")));
        assertThrows(AuthorityError.class, () -> subscriber.setupDbTablesAsync(List.of("t1")));
        assertThrows(AuthorityError.class, () -> subscriber.updateStatus("job"));
        // The recording stayed empty, so each entry point checked the authority before calling its
        // first exit.
        assertTrue(recording.calls.isEmpty());
    }

    @Test
    void ownKeyEncryptionReachesTheContainerCreation() throws Exception {
        // A one-element array lets the anonymous subclass hand back the parameters it received.
        ProvisioningParameters[] created = new ProvisioningParameters[1];
        // The H2 credentials carry the database id "encryption", the same value the options below
        // set as database_id.
        InstanceLifecycleManagerSqlDb ilm = new InstanceLifecycleManagerSqlDb(new DbIdentifiersSql(
                List.of(new DbCredentialsH2("sa", "", "encryption")))) {
            @Override
            public void createNewInstance(String tenant, ProvisioningParameters parameters, BindingParameters binding)
                    throws InternalError {
                created[0] = parameters;
                // Records the parameters first, then still creates the container so that subscribe
                // can finish.
                super.createNewInstance(tenant, parameters, binding);
            }
        };
        // The before-subscribe exit returns these options, so they take part in creating the
        // container.
        recording.options = new InstanceCreationOptions();
        recording.options.getProvisioningParameters().put("database_id", "encryption");
        // Constructed directly, rather than through the factory, to set
        // DbEncryptionMode.DEDICATED_KEY.
        new SubscriberImpl(ilm, (info, tenant) -> { }, null, null, recording.exits(), a -> { }, null, false,
                HanaEncryptionTool.DbEncryptionMode.DEDICATED_KEY)
                .subscribe("t1", new SubscriptionPayload(Map.of("subscriber", Map.of("globalAccountId", "ga", "subaccountId", "sa"),
                        "rootApplication", Map.of("appName", "bookshop"))), "jwt");

        assertEquals(Map.of("mode", "DEDICATED_KEY"), created[0].get("dataEncryption"));
        // The payload's globalAccountId, subaccountId and appName are expected under the keys
        // globalAccountID, subAccountID and applicationName.
        assertEquals(Map.of("globalAccountID", "ga", "subAccountID", "sa", "applicationName", "bookshop"),
                created[0].get("subscriptionContext"));
        assertEquals("encryption", created[0].getDatabaseId());
    }
}
