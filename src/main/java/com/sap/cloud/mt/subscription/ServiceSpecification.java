package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.tools.api.RequestEnhancer;
import com.sap.cloud.mt.tools.api.ResilienceConfig;

/**
 * The technical configuration with which a service such as the MTX sidecar is called.
 */
public interface ServiceSpecification {

    ResilienceConfig getResilienceConfig();

    /**
     * @return the enhancer that authenticates each request, may be null
     */
    RequestEnhancer getRequestEnhancer();

    /**
     * @return how long and how often a started job is polled, may be null
     */
    PollingParameters getPolling();
}
