/*
 * Checks that the sidecar subscription and unsubscription wrappers keep the source payload's map
 * and event type, that cloning a null delete payload gives null, and that the add-info text form
 * leaves out the client secret.
 */
package com.sap.cloud.mt.subscription.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PayloadTest {

    @Test
    void sidecarPayloadsKeepTheMapAndTheEventType() throws Exception {
        // Jackson reads the event type and the nested subscriber object, so both must survive the
        // wrapping.
        SubscriptionPayload read = new com.fasterxml.jackson.databind.ObjectMapper()
                .readValue("{\"eventType\":\"UPDATE\",\"subscriber\":{\"subaccountId\":\"s1\"}}", SubscriptionPayload.class);

        assertEquals("UPDATE", new SidecarSubscriptionPayload(read).eventType);
        // A payload built from a map without eventType gets CREATE.
        assertEquals("CREATE", new SidecarSubscriptionPayload(new SubscriptionPayload(Map.of("a", 1))).eventType);
        assertEquals(Map.of("subaccountId", "s1"), new SidecarSubscriptionPayload(read).getMap().get("subscriber"));
        assertEquals(Map.of("a", 1), new SidecarUnSubscriptionPayload(new DeletePayload(Map.of("a", 1))).getMap());
        assertNull(Cloner.clone((DeletePayload) null));
    }

    @Test
    void addInfoKeepsTheClientSecretOutOfItsText() {
        SubscriptionPayloadAddInfo addInfo = new SubscriptionPayloadAddInfo();
        addInfo.clientsecret = "secret-of-t1";

        assertFalse(addInfo.toString().contains("secret-of-t1"));
    }
}
