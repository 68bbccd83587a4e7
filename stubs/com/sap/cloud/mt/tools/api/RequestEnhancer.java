/*
 * Stand-in for the request enhancer of an outside tools library that is not fetched: changes an
 * outgoing HTTP request before it is sent, for example to add an Authorization header.
 */
package com.sap.cloud.mt.tools.api;

import org.apache.http.HttpRequest;

@FunctionalInterface
public interface RequestEnhancer {
    void enhance(HttpRequest request);
}
