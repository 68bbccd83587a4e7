/*
 * Stand-in for the ServiceCall of an outside tools library that is not fetched: one HTTP call to a
 * ServiceEndpoint, sent with Apache HttpClient. The payload goes out as JSON; codes in the
 * endpoint's retry set are retried as its ResilienceConfig says; the endpoint's return code checker
 * decides which codes count as success.
 */
package com.sap.cloud.mt.tools.api;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.mt.tools.exception.InternalException;
import com.sap.cloud.mt.tools.exception.ServiceException;

public class ServiceCall {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ServiceEndpoint endpoint;
    private final String method;
    private final Object payload;
    private final String pathParameter;
    private final RequestEnhancer enhancer;
    private final Map<String, String> headerFields;

    private ServiceCall(Builder builder) {
        this.endpoint = builder.endpoint;
        this.method = builder.method;
        this.payload = builder.payload;
        this.pathParameter = builder.pathParameter;
        this.enhancer = builder.enhancer;
        this.headerFields = builder.headerFields;
    }

    /**
     * Sends the request and returns the answer. The body is given as text when responseType is
     * String, otherwise it is read as JSON into the type, for example a Map. An empty body gives an
     * empty payload.
     *
     * @throws InternalException the destination is unknown, the request could not be sent or the
     *                           body could not be read
     * @throws ServiceException  the return code checker refused the code; its exception is the cause
     */
    public <T> ServiceResponse<T> execute(Class<T> responseType) throws InternalException, ServiceException {
        String url = baseUrl() + endpoint.getPath() + (pathParameter != null ? pathParameter : "");
        ResilienceConfig config = endpoint.getResilienceConfig();

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            int attempt = 0;
            while (true) {
                try (CloseableHttpResponse response = client.execute(createRequest(url))) {
                    int code = response.getStatusLine().getStatusCode();
                    if (endpoint.getRetryCodes().contains(code) && attempt < config.getNumOfRetries()) {
                        attempt++;
                        EntityUtils.consumeQuietly(response.getEntity());
                        sleep(config.getRetryInterval());
                        continue;
                    }
                    Exception refused = endpoint.getReturnCodeChecker().apply(code);
                    if (refused != null) {
                        throw new ServiceException(refused);
                    }
                    NameValuePair[] headers = Arrays.stream(response.getAllHeaders())
                            .map(h -> new BasicNameValuePair(h.getName(), h.getValue()))
                            .toArray(NameValuePair[]::new);
                    return new ServiceResponse<>(code, headers, readBody(response.getEntity(), responseType));
                }
            }
        } catch (IOException e) {
            throw new InternalException("Call of " + method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private String baseUrl() throws InternalException {
        String destination = endpoint.getDestinationName();
        String url = System.getProperty(destination);
        if (url == null || url.isBlank()) {
            throw new InternalException("Destination " + destination + " not found: no system property "
                    + destination + " holds its URL");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private HttpRequestBase createRequest(String url) throws InternalException {
        HttpRequestBase request;
        try {
            switch (method) {
            case "POST":
                request = new HttpPost(url);
                break;
            case "PUT":
                request = new HttpPut(url);
                break;
            case "DELETE":
                request = new HttpDeleteWithBody(url);
                break;
            default:
                request = new HttpGet(url);
            }
        } catch (IllegalArgumentException e) {
            throw new InternalException("Not a valid URL: " + url, e);
        }
        if (payload != null && request instanceof HttpEntityEnclosingRequestBase) {
            try {
                ((HttpEntityEnclosingRequestBase) request).setEntity(
                        new StringEntity(MAPPER.writeValueAsString(payload), ContentType.APPLICATION_JSON));
            } catch (JsonProcessingException e) {
                throw new InternalException("Payload cannot be written as JSON", e);
            }
        }
        headerFields.forEach(request::setHeader);
        if (enhancer != null) {
            enhancer.enhance(request);
        }
        return request;
    }

    private static <T> T readBody(HttpEntity entity, Class<T> responseType) throws IOException, InternalException {
        if (entity == null) {
            return null;
        }
        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        if (body.isEmpty()) {
            return null;
        }
        if (responseType == String.class) {
            return responseType.cast(body);
        }
        try {
            return MAPPER.readValue(body, responseType);
        } catch (JsonProcessingException e) {
            throw new InternalException("Answer cannot be read as " + responseType.getSimpleName() + ": " + body, e);
        }
    }

    private static void sleep(Duration interval) throws InternalException {
        try {
            Thread.sleep(interval.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalException("Interrupted while waiting to retry", e);
        }
    }

    /** DELETE that carries a body, which HttpDelete cannot. */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        HttpDeleteWithBody(String url) {
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    public static class Builder {
        private final ServiceEndpoint endpoint;
        private String method = "GET";
        private Object payload;
        private String pathParameter;
        private RequestEnhancer enhancer;
        private final Map<String, String> headerFields = new LinkedHashMap<>();

        Builder(ServiceEndpoint endpoint) {
            this.endpoint = endpoint;
        }

        /** Only reads well; the call is always HTTP. */
        public Builder http() {
            return this;
        }

        /** GET is also what a call without a chosen method sends. */
        public Builder get() {
            method = "GET";
            return this;
        }

        public Builder post() {
            method = "POST";
            return this;
        }

        public Builder put() {
            method = "PUT";
            return this;
        }

        public Builder delete() {
            method = "DELETE";
            return this;
        }

        public Builder withoutPayload() {
            payload = null;
            return this;
        }

        /** Sent as JSON; a GET sends no body. */
        public Builder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        /** Appended to the endpoint's path. */
        public Builder pathParameter(String pathParameter) {
            this.pathParameter = pathParameter;
            return this;
        }

        public Builder noPathParameter() {
            pathParameter = null;
            return this;
        }

        public Builder noQuery() {
            return this;
        }

        /** Runs on the request after the header fields are set; null for none. */
        public Builder enhancer(RequestEnhancer enhancer) {
            this.enhancer = enhancer;
            return this;
        }

        public Builder insertHeaderFields(Map<String, String> headerFields) {
            if (headerFields != null) {
                this.headerFields.putAll(headerFields);
            }
            return this;
        }

        public ServiceCall end() {
            return new ServiceCall(this);
        }
    }
}
