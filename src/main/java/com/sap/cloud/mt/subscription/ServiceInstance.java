package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An HDI container instance as read from the Service Manager, together with its bindings. The
 * tenant it belongs to is in its label tenant_id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceInstance {

    static final String TENANT_ID_LABEL = "tenant_id";

    @JsonProperty("id")
    private String id;
    @JsonProperty("ready")
    private boolean ready;
    @JsonProperty("usable")
    private boolean usable;
    @JsonProperty("labels")
    private Map<String, List<String>> labels;
    @JsonProperty("last_operation")
    private ServiceOperation lastOperation;

    /** Not part of the instance's JSON; the Service Manager client adds them. */
    private final List<ServiceBinding> bindings = new ArrayList<>();

    public String getId() {
        return id;
    }

    /**
     * @return the values of the label tenant_id, empty if there is no such label
     */
    public List<String> getTenants() {
        if (labels == null || labels.get(TENANT_ID_LABEL) == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(labels.get(TENANT_ID_LABEL));
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * @return the last operation; one with neither type nor status if the Service Manager sent none
     */
    public ServiceOperation getLastOperation() {
        return lastOperation != null ? lastOperation : new ServiceOperation();
    }

    /**
     * @return the first ready binding, if there is one
     */
    public Optional<ServiceBinding> getBinding() {
        return bindings.stream().filter(ServiceBinding::isReady).findFirst();
    }

    void addBinding(ServiceBinding binding) {
        bindings.add(binding);
    }
}
