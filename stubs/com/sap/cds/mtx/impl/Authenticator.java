/*
 * Stand-in for the Authenticator of an outside MTX library that is not fetched: the caller's way to
 * authenticate the calls to the MTX sidecar, a request enhancer.
 */
package com.sap.cds.mtx.impl;

import com.sap.cloud.mt.tools.api.RequestEnhancer;

@FunctionalInterface
public interface Authenticator extends RequestEnhancer {
}
