/*
 * Deployment request holding the services to supply and the target container name; toString
 * renders it as pretty-printed JSON with a new ObjectMapper on each call.
 */
package com.sap.cloud.mt.subscription.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

public class DeploymentPayload {
    public VcapService ADDITIONAL_VCAP_SERVICES;
    public String TARGET_CONTAINER;

    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
        try {
            return writer.writeValueAsString(this);
        } catch (IOException e) {
            // Serialization failure yields this fixed text instead of throwing.
            return "Could not convert deploy payload to a string";
        }
    }

}
