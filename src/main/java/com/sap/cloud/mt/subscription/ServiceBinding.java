package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

/**
 * A binding of an HDI container instance, as read from the Service Manager. Its credentials
 * describe the container (schema, users, host, port, ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceBinding {

    @JsonProperty("id")
    private String id;
    @JsonProperty("service_instance_id")
    private String serviceInstanceId;
    @JsonProperty("ready")
    private boolean ready;
    @JsonProperty("credentials")
    private Map<String, Object> credentials;
    @JsonProperty("last_operation")
    private ServiceOperation lastOperation;

    String getId() {
        return id;
    }

    String getServiceInstanceId() {
        return serviceInstanceId;
    }

    boolean isReady() {
        return ready;
    }

    ServiceOperation getLastOperation() {
        return lastOperation;
    }

    /**
     * @return the credentials, read-only; empty if the binding has none
     */
    public Map<String, Object> getCredentials() {
        return credentials != null ? Collections.unmodifiableMap(credentials) : Collections.emptyMap();
    }
}
