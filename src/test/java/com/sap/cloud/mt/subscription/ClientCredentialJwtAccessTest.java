/*
 * Checks that ClientCredentialJwtAccess reads a token from its reader and reads a new one only
 * after the held token has expired.
 */
package com.sap.cloud.mt.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;

class ClientCredentialJwtAccessTest {

    @Test
    void readsATokenAgainOnlyOnceItHasExpired() throws Exception {
        Queue<OAuth2TokenResponse> tokens = new ArrayDeque<>(List.of(
                new OAuth2TokenResponse("expired", Instant.now().minusSeconds(1)),
                new OAuth2TokenResponse("valid", Instant.now().plusSeconds(600))));
        ClientCredentialJwtAccess access = new ClientCredentialJwtAccess(tokens::remove);

        // The first token expired a second ago, so the next call reads again and gets the valid
        // one; the third call reuses it, and the empty queue shows exactly two reads.
        assertEquals("expired", access.getJwt());
        assertEquals("valid", access.getJwt());
        assertEquals("valid", access.getJwt());
        assertEquals(0, tokens.size());
    }
}
