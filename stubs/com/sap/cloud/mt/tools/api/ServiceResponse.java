/*
 * Stand-in for the ServiceResponse of an outside tools library that is not fetched: status code,
 * headers and body of an answered HTTP call.
 */
package com.sap.cloud.mt.tools.api;

import java.util.Optional;

import org.apache.http.NameValuePair;

public class ServiceResponse<T> {
    private final int httpStatusCode;
    private final NameValuePair[] headers;
    private final T payload;

    public ServiceResponse(int httpStatusCode, NameValuePair[] headers, T payload) {
        this.httpStatusCode = httpStatusCode;
        this.headers = headers;
        this.payload = payload;
    }

    /** The body, empty when the answer had none. */
    public Optional<T> getPayload() {
        return Optional.ofNullable(payload);
    }

    public NameValuePair[] getHeaders() {
        return headers;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
