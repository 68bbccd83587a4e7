package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.CommunicationError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;
import com.sap.cloud.mt.subscription.json.SaasCallbackPayload;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the outcome of an asynchronous subscription to the callback URL of the SaaS registry,
 * authenticated with a client credential token.
 */
public class SaasRegistry {
    private static final Logger logger = LoggerFactory.getLogger(SaasRegistry.class);

    private final ClientCredentialJwtAccess jwtAccess;

    public SaasRegistry(ClientCredentialJwtReaderIntf jwtReader) {
        this.jwtAccess = new ClientCredentialJwtAccess(jwtReader);
    }

    /**
     * @param ok true if the subscription succeeded
     * @param message the message for the SaaS registry
     * @param applicationUrl the application URL of the tenant
     * @param saasRegistryUrl the callback URL of the SaaS registry
     * @throws InternalError if the token can't be read or the callback fails
     */
    public void callBackSaasRegistry(boolean ok, String message, String applicationUrl, String saasRegistryUrl)
            throws InternalError {
        SaasCallbackPayload payload = new SaasCallbackPayload();
        payload.status = ok ? "SUCCEEDED" : "FAILED";
        payload.message = message;
        payload.subscriptionUrl = applicationUrl;
        HttpPut put = new HttpPut(saasRegistryUrl);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            put.setHeader("Authorization", "Bearer " + jwtAccess.getJwt());
            put.setEntity(new StringEntity(Tools.getObjectMapper().writeValueAsString(payload), ContentType.APPLICATION_JSON));
            logger.debug("Call saas registry with status {}", payload.status);
            try (CloseableHttpResponse response = client.execute(put)) {
                int code = response.getStatusLine().getStatusCode();
                if (code < 200 || code >= 300) {
                    throw new InternalError("Saas registry returned code " + code);
                }
            }
        } catch (CommunicationError | IOException e) {
            throw new InternalError("Could not call saas registry", e);
        }
    }
}
