/*
 * Stand-in for the ServiceEndpoint of an outside tools library that is not fetched: a path on a
 * destination, together with the return codes the caller accepts and those it retries. Here a
 * destination name is the name of a JVM system property that holds the base URL, for example
 * -Dcom.sap.cds.mtxSidecar=http://localhost:4005.
 */
package com.sap.cloud.mt.tools.api;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import com.sap.cloud.mt.tools.exception.InternalException;

public class ServiceEndpoint {
    private final String destinationName;
    private final String path;
    private final Function<Integer, Exception> returnCodeChecker;
    private final Set<Integer> retryCodes;
    private final ResilienceConfig resilienceConfig;

    private ServiceEndpoint(Builder builder) {
        this.destinationName = builder.destinationName;
        this.path = builder.path;
        this.returnCodeChecker = builder.returnCodeChecker;
        this.retryCodes = builder.retryCodes;
        this.resilienceConfig = builder.resilienceConfig;
    }

    public static Builder create() {
        return new Builder();
    }

    /** Starts a call to this endpoint. */
    public ServiceCall.Builder createServiceCall() {
        return new ServiceCall.Builder(this);
    }

    String getDestinationName() {
        return destinationName;
    }

    String getPath() {
        return path;
    }

    Function<Integer, Exception> getReturnCodeChecker() {
        return returnCodeChecker;
    }

    Set<Integer> getRetryCodes() {
        return retryCodes;
    }

    ResilienceConfig getResilienceConfig() {
        return resilienceConfig;
    }

    public static class Builder {
        private String destinationName;
        private String path = "";
        private Function<Integer, Exception> returnCodeChecker = c -> null;
        private Set<Integer> retryCodes = new HashSet<>();
        private ResilienceConfig resilienceConfig = ResilienceConfig.NONE;

        private Builder() {
        }

        public Builder destinationName(String destinationName) {
            this.destinationName = destinationName;
            return this;
        }

        public Builder path(String path) {
            this.path = path != null ? path : "";
            return this;
        }

        /**
         * The checker returns the exception for a refused return code and null for an accepted
         * one. Without a checker every code is accepted.
         */
        public Builder returnCodeChecker(Function<Integer, Exception> returnCodeChecker) {
            this.returnCodeChecker = returnCodeChecker != null ? returnCodeChecker : c -> null;
            return this;
        }

        /** Only reads well; the retry settings follow. */
        public Builder retry() {
            return this;
        }

        public Builder forReturnCodes(Set<Integer> retryCodes) {
            this.retryCodes = retryCodes != null ? new HashSet<>(retryCodes) : new HashSet<>();
            return this;
        }

        /** A null config means no retry. */
        public Builder config(ResilienceConfig resilienceConfig) {
            this.resilienceConfig = resilienceConfig != null ? resilienceConfig : ResilienceConfig.NONE;
            return this;
        }

        public ServiceEndpoint end() throws InternalException {
            if (destinationName == null || destinationName.isBlank()) {
                throw new InternalException("No destination name given for endpoint " + path);
            }
            return new ServiceEndpoint(this);
        }
    }
}
