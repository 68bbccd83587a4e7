package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.CommunicationError;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;

import java.time.Instant;

/**
 * The class ensures that the JWT token will be fetched from XS-UAA if it has been expired.
 *
 */
public class ClientCredentialJwtAccess {

    /**
     * Reader for the clientCredential JWT by e.g. carrying out a XS-UAA OAuth request
     */
    private final ClientCredentialJwtReaderIntf jwtReader;

    /**
     * Volatile so the unlocked first read in getJwt sees a token fully published by another
     * thread; null until the first fetch.
     */
    private volatile OAuth2TokenResponse oAuth2TokenResponse;

    public ClientCredentialJwtAccess(final ClientCredentialJwtReaderIntf jwtReader) {
        this.jwtReader = jwtReader;
    }

    /**
     * Gets the client credential JWT. Reads it from XS-UAA service if needed.
     * 
     * @return JWT access token. It returns either a cached token from a previous call,
     *         or it calls the xs-uaa service to get a new token.
     * @throws CommunicationError
     *         if a communication error occurs during the reload of the client Credentials from the XS-UAA service
     */

    public String getJwt() throws CommunicationError {
        OAuth2TokenResponse localRef = this.oAuth2TokenResponse;
        if (isTokenExpired(localRef)) {
            // Double-checked locking: the re-read under the lock lets threads that waited behind a
            // refresh reuse that token instead of calling the reader again.
            synchronized (this) {
                localRef = this.oAuth2TokenResponse;
                if (isTokenExpired(localRef)) {
                    localRef = this.jwtReader.getJwt();
                    this.oAuth2TokenResponse = localRef;
                }
            }
        }

        return localRef.getAccessToken();
    }

    private static boolean isTokenExpired(final OAuth2TokenResponse tokenResponse) {
        // A token is replaced only after its expiry instant has passed, never ahead of it.
        return tokenResponse == null || Instant.now().isAfter(tokenResponse.getExpiredAt());
    }

}
