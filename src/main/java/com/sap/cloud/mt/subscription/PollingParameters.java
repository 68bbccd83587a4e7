package com.sap.cloud.mt.subscription;

import java.time.Duration;

/**
 * How long to wait for an asynchronous job and how often to ask for its status. Unless set, the
 * request timeout is 30 minutes and the interval 5 seconds.
 */
public class PollingParameters {
    private final Duration requestTimeout;
    private final Duration interval;

    private PollingParameters(Duration requestTimeout, Duration interval) {
        this.requestTimeout = requestTimeout;
        this.interval = interval;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public Duration getInterval() {
        return interval;
    }

    public static final class Builder {
        private Duration requestTimeout = Duration.ofMinutes(30);
        private Duration interval = Duration.ofSeconds(5);

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder timeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder interval(Duration interval) {
            this.interval = interval;
            return this;
        }

        public PollingParameters build() {
            return new PollingParameters(requestTimeout, interval);
        }
    }
}
