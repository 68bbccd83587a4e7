package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The last operation the Service Manager ran on an instance or binding. Values the API sends that
 * are not listed below are read as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceOperation {

    public enum Type {
        @JsonProperty("create") CREATE,
        @JsonProperty("update") UPDATE,
        @JsonProperty("delete") DELETE
    }

    public enum Status {
        @JsonProperty("in progress") IN_PROGRESS,
        @JsonProperty("succeeded") SUCCEEDED,
        @JsonProperty("failed") FAILED
    }

    @JsonProperty("type")
    private Type type;
    @JsonProperty("state")
    private Status status;
    @JsonProperty("description")
    private String description;

    public Type getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return type + " " + status + (description != null ? " (" + description + ")" : "");
    }
}
