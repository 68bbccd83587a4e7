/*
 * Stand-in for the OAuth2TokenResponse of an outside security library that is not fetched: an
 * access token and the instant it expires at.
 */
package com.sap.cloud.security.xsuaa.client;

import java.time.Instant;

public class OAuth2TokenResponse {
    private final String accessToken;
    private final Instant expiredAt;

    public OAuth2TokenResponse(String accessToken, Instant expiredAt) {
        this.accessToken = accessToken;
        this.expiredAt = expiredAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Instant getExpiredAt() {
        return expiredAt;
    }
}
