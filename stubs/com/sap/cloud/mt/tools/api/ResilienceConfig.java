/*
 * Stand-in for the ResilienceConfig of an outside tools library that is not fetched: how often and
 * how far apart a failed call is repeated.
 */
package com.sap.cloud.mt.tools.api;

import java.time.Duration;

public class ResilienceConfig {

    /** No retry at all. */
    public static final ResilienceConfig NONE = new ResilienceConfig(0, Duration.ZERO);

    private final int numOfRetries;
    private final Duration retryInterval;

    public ResilienceConfig(int numOfRetries, Duration retryInterval) {
        this.numOfRetries = numOfRetries;
        this.retryInterval = retryInterval;
    }

    public int getNumOfRetries() {
        return numOfRetries;
    }

    public Duration getRetryInterval() {
        return retryInterval;
    }
}
