/*
 * Talks to the Service Manager REST API for HDI containers. readInstances lists the instances of
 * the hdi-shared plan and attaches to each the bindings that point to it. createInstance creates
 * an instance labelled with the tenant, then a binding for it, and deleteInstance removes an
 * instance's bindings before the instance itself. Every request goes through execute, which adds a
 * bearer token from jwtAccess and reads the whole answer on one shared HTTP client. The plan id is
 * looked up once and cached. Polling pauses start at 200 ms and double up to 5 s.
 */
package com.sap.cloud.mt.subscription;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cloud.mt.subscription.exceptions.CommunicationError;
import com.sap.cloud.mt.subscription.exceptions.InternalError;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Service Manager REST API, limited to what HDI containers need: it reads the
 * instances of plan hdi-shared with their bindings, creates an instance and its binding for a
 * tenant and deletes them again. Asynchronous operations are waited for, up to ten minutes.
 */
public class ServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(ServiceManager.class);
    private static final String PLAN_NAME = "hdi-shared";
    private static final String PLANS = "/v1/service_plans";
    private static final String INSTANCES = "/v1/service_instances";
    private static final String BINDINGS = "/v1/service_bindings";
    /**
     * Compared with last_operation.state of an instance or binding; any other state ends the
     * polling.
     */
    private static final String IN_PROGRESS = "in progress";
    private static final String FAILED = "failed";
    private static final Duration MAX_WAIT = Duration.ofMinutes(10);
    private static final Duration MAX_POLL_INTERVAL = Duration.ofSeconds(5);
    /**
     * Enum values the mapper does not know are read as null instead of failing the whole
     * conversion.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

    private final String url;
    private final String serviceInstanceName;
    private final ClientCredentialJwtAccess jwtAccess;
    private final CloseableHttpClient httpClient;
    /**
     * Cached after the first lookup; volatile so a value written by one thread is seen by others.
     * Two threads may both look it up on first use, which only repeats the same read.
     */
    private volatile String planId;

    /**
     * @param url                 URL of the Service Manager API, from its binding (sm_url)
     * @param serviceInstanceName name of the Service Manager instance the binding belongs to
     * @param jwtReader           reads a client credentials token for the Service Manager
     */
    public ServiceManager(String url, String serviceInstanceName, ClientCredentialJwtReaderIntf jwtReader) {
        this.url = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.serviceInstanceName = serviceInstanceName;
        this.jwtAccess = new ClientCredentialJwtAccess(jwtReader);
        this.httpClient = HttpClients.createDefault();
    }

    public String getServiceInstanceName() {
        return serviceInstanceName;
    }

    /**
     * @return all HDI container instances, each with the bindings that belong to it
     */
    public List<ServiceInstance> readInstances() throws InternalError {
        // Only instances of the hdi-shared plan are read, through a fieldQuery such as
        // service_plan_id eq '<plan id>'; the first call also fetches the plan id.
        List<ServiceInstance> instances = readList(INSTANCES, "service_plan_id eq '" + getPlanId() + "'", ServiceInstance.class);
        Map<String, ServiceInstance> byId = new HashMap<>();
        instances.forEach(i -> byId.put(i.getId(), i));
        // Bindings are read unfiltered and joined by their service_instance_id; a binding whose
        // instance is outside the plan finds no entry and is dropped.
        for (ServiceBinding binding : readList(BINDINGS, null, ServiceBinding.class)) {
            ServiceInstance instance = byId.get(binding.getServiceInstanceId());
            if (instance != null) {
                instance.addBinding(binding);
            }
        }
        return instances;
    }

    /**
     * Creates an HDI container instance labelled with the tenant, then its binding.
     *
     * @return the new instance with its binding
     */
    public ServiceInstance createInstance(String tenant, ProvisioningParameters provisioningParameters, BindingParameters bindingParameters) throws InternalError {
        Map<String, Object> body = new LinkedHashMap<>();
        // A random UUID as name keeps instance names unique; the tenant is found again only
        // through the tenant_id label, and tenant must not be null, since List.of rejects null.
        body.put("name", UUID.randomUUID().toString());
        body.put("service_plan_id", getPlanId());
        body.put("labels", Map.of(ServiceInstance.TENANT_ID_LABEL, List.of(tenant)));
        // The parameters key is left out entirely when there are none, rather than sent as an
        // empty object.
        if (provisioningParameters != null && !provisioningParameters.isEmpty()) {
            body.put("parameters", provisioningParameters);
        }
        logger.debug("Creating HDI container instance for tenant {}", tenant);
        ServiceInstance instance = convert(createAndWait(INSTANCES, body), ServiceInstance.class);
        // getLastOperation never returns null, so an answer without last_operation can fail here
        // only through ready being false.
        if (instance.getLastOperation().getStatus() == ServiceOperation.Status.FAILED || !instance.isReady()) {
            throw new InternalError("Creation of the HDI container instance for tenant " + tenant + " failed: " + instance.getLastOperation());
        }
        body = new LinkedHashMap<>();
        body.put("name", UUID.randomUUID().toString());
        body.put("service_instance_id", instance.getId());
        if (bindingParameters != null && !bindingParameters.isEmpty()) {
            body.put("parameters", bindingParameters);
        }
        logger.debug("Creating binding of instance {} for tenant {}", instance.getId(), tenant);
        // The binding can only be created after the instance exists, since it needs the instance
        // id. It is added to the returned instance so getBinding finds it without reading the
        // lists again.
        ServiceBinding binding = convert(createAndWait(BINDINGS, body), ServiceBinding.class);
        if (!binding.isReady()) {
            throw new InternalError("Creation of the binding for tenant " + tenant + " failed: " + binding.getLastOperation());
        }
        instance.addBinding(binding);
        return instance;
    }

    /**
     * Deletes all bindings of an instance, then the instance. Objects that are already gone count
     * as deleted.
     */
    public void deleteInstance(String instanceId) throws InternalError {
        // Only this instance's bindings are listed; each one is deleted and waited for in turn
        // before the instance delete is sent.
        for (ServiceBinding binding : readList(BINDINGS, "service_instance_id eq '" + instanceId + "'", ServiceBinding.class)) {
            logger.debug("Deleting binding {} of instance {}", binding.getId(), instanceId);
            deleteAndWait(BINDINGS, binding.getId());
        }
        logger.debug("Deleting instance {}", instanceId);
        deleteAndWait(INSTANCES, instanceId);
    }

    private String getPlanId() throws InternalError {
        if (planId == null) {
            List<JsonNode> plans = readList(PLANS, "catalog_name eq '" + PLAN_NAME + "'", JsonNode.class);
            // asText("") turns a missing id into an empty string, so a plan without an id fails
            // just like no plan at all.
            if (plans.isEmpty() || plans.get(0).path("id").asText("").isEmpty()) {
                throw new InternalError("The Service Manager offers no plan " + PLAN_NAME);
            }
            planId = plans.get(0).path("id").asText();
        }
        return planId;
    }

    /**
     * Reads all pages of a list.
     */
    private <T> List<T> readList(String path, String fieldQuery, Class<T> type) throws InternalError {
        List<T> result = new ArrayList<>();
        String token = null;
        // Pages are chained by token: while a page carries a non-empty token, it is sent back to
        // get the next page. E.g. a page with token "p2", then one without, gives two requests and
        // the items of both.
        do {
            List<String> query = new ArrayList<>();
            if (fieldQuery != null) {
                query.add("fieldQuery=" + encode(fieldQuery));
            }
            if (token != null) {
                query.add("token=" + encode(token));
            }
            String uri = url + path + (query.isEmpty() ? "" : "?" + String.join("&", query));
            // Any answer other than 200 aborts the whole read with an error; items already
            // collected are discarded.
            JsonNode page = parse(expect(execute(new HttpGet(uri)), 200));
            for (JsonNode item : page.path("items")) {
                result.add(convert(item, type));
            }
            token = page.path("token").asText("");
        } while (!token.isEmpty());
        return result;
    }

    /**
     * Posts the body and, if the Service Manager answers 202, waits until the operation ends.
     */
    private JsonNode createAndWait(String path, Map<String, Object> body) throws InternalError {
        HttpPost post = new HttpPost(url + path);
        try {
            post.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (JsonProcessingException e) {
            throw new InternalError("Could not write the request to the Service Manager", e);
        }
        Response response = execute(post);
        // 200 or 201 means the object is complete, and its body is returned directly.
        if (response.status() == 200 || response.status() == 201) {
            return parse(response.body());
        }
        if (response.status() == 202) {
            // A 202 may come with a blank body, which is read as {} so parsing doesn't fail; the
            // id is taken from the body when present.
            String id = parse(StringUtils.defaultIfBlank(response.body(), "{}")).path("id").asText("");
            // E.g. location /v1/service_instances/abc/operations/op1 with path
            // /v1/service_instances gives abc; a location that lacks the path gives an empty id
            // and so the error below.
            if (id.isEmpty() && response.location() != null) {
                // The location is <path>/<id>/operations/<operation id>.
                id = StringUtils.substringBefore(StringUtils.substringAfter(response.location(), path + "/"), "/");
            }
            if (id.isEmpty()) {
                throw new InternalError("The Service Manager accepted POST " + path + " but named no id");
            }
            return waitFor(path, id);
        }
        // Any other status becomes an error naming method, path, status and body.
        throw unexpected(post, response);
    }

    /**
     * Returns the object's JSON once its state is anything but in progress, including failed, so
     * callers must check the result. Pauses run 200, 400, 800, 1600 and 3200 ms, then 5 s each,
     * since 6400 is capped at 5000.
     */
    private JsonNode waitFor(String path, String id) throws InternalError {
        Instant deadline = Instant.now().plus(MAX_WAIT);
        Duration pause = Duration.ofMillis(200);
        while (true) {
            JsonNode node = parse(expect(execute(new HttpGet(url + path + "/" + id)), 200));
            if (!IN_PROGRESS.equals(node.path("last_operation").path("state").asText())) {
                return node;
            }
            // The deadline is checked only after an in-progress answer, so the total wait can
            // exceed ten minutes by up to one pause and one request.
            if (Instant.now().isAfter(deadline)) {
                throw new InternalError("Operation on " + path + "/" + id + " did not end within " + MAX_WAIT);
            }
            sleep(pause);
            pause = pause.multipliedBy(2).compareTo(MAX_POLL_INTERVAL) < 0 ? pause.multipliedBy(2) : MAX_POLL_INTERVAL;
        }
    }

    private void deleteAndWait(String path, String id) throws InternalError {
        HttpDelete delete = new HttpDelete(url + path + "/" + id);
        Response response = execute(delete);
        // 404 counts as already deleted, so deleting something twice doesn't fail; 200 and 204
        // mean the deletion finished at once.
        if (response.status() == 200 || response.status() == 204 || response.status() == 404) {
            return;
        }
        if (response.status() != 202) {
            throw unexpected(delete, response);
        }
        Instant deadline = Instant.now().plus(MAX_WAIT);
        Duration pause = Duration.ofMillis(200);
        while (true) {
            response = execute(new HttpGet(url + path + "/" + id));
            if (response.status() == 404) {
                return;
            }
            JsonNode operation = parse(expect(response, 200)).path("last_operation");
            String state = operation.path("state").asText();
            if (FAILED.equals(state)) {
                throw new InternalError("Deletion of " + path + "/" + id + " failed: " + operation.path("description").asText());
            }
            // Any state other than failed or in progress, such as succeeded, ends the wait.
            if (!IN_PROGRESS.equals(state)) {
                return;
            }
            if (Instant.now().isAfter(deadline)) {
                throw new InternalError("Deletion of " + path + "/" + id + " did not end within " + MAX_WAIT);
            }
            sleep(pause);
            pause = pause.multipliedBy(2).compareTo(MAX_POLL_INTERVAL) < 0 ? pause.multipliedBy(2) : MAX_POLL_INTERVAL;
        }
    }

    /**
     * Every request gets a bearer token and asks for JSON. The body is read into a string inside
     * the try, before the response is closed, because its stream can't be read afterwards; a
     * response without an entity yields an empty body.
     */
    private Response execute(HttpRequestBase request) throws InternalError {
        try {
            request.setHeader("Authorization", "Bearer " + jwtAccess.getJwt());
        } catch (CommunicationError e) {
            throw new InternalError("Could not get a token for the Service Manager: " + e.getMessage(), e);
        }
        request.setHeader("Accept", "application/json");
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            Header location = response.getFirstHeader("Location");
            return new Response(response.getStatusLine().getStatusCode(), body, location != null ? location.getValue() : null);
        } catch (IOException e) {
            throw new InternalError("Call " + request.getMethod() + " " + request.getURI() + " to the Service Manager failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the body only for the expected status; otherwise the error shows at most 500
     * characters of it.
     */
    private static String expect(Response response, int status) throws InternalError {
        if (response.status() != status) {
            throw new InternalError("The Service Manager answered " + response.status() + " instead of " + status + ": "
                    + StringUtils.abbreviate(response.body(), 500));
        }
        return response.body();
    }

    private static InternalError unexpected(HttpRequestBase request, Response response) {
        return new InternalError("The Service Manager answered " + request.getMethod() + " " + request.getURI().getPath()
                + " with " + response.status() + ": " + StringUtils.abbreviate(response.body(), 500));
    }

    private static JsonNode parse(String json) throws InternalError {
        try {
            JsonNode node = mapper.readTree(json);
            // Jackson gives null or a MissingNode for empty input, depending on its version; both
            // become an error, so callers get a real node.
            if (node == null || node.isMissingNode()) {
                throw new InternalError("The Service Manager sent an empty answer");
            }
            return node;
        } catch (JsonProcessingException e) {
            throw new InternalError("The Service Manager sent no valid JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static <T> T convert(JsonNode node, Class<T> type) throws InternalError {
        try {
            return mapper.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new InternalError("Could not read " + type.getSimpleName() + " from the Service Manager: " + e.getOriginalMessage(), e);
        }
    }

    private static String encode(String value) {
        // URLEncoder encodes form data and writes spaces as +. These are changed to %20 for the
        // query string, e.g. catalog_name eq 'hdi-shared' becomes
        // catalog_name%20eq%20%27hdi-shared%27.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void sleep(Duration duration) throws InternalError {
        try {
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new InternalError("Interrupted while waiting for the Service Manager", e);
        }
    }

    /**
     * Status, full body and Location header of one answer, kept apart from the HTTP response once
     * it is closed; location is null when the header is absent.
     */
    private record Response(int status, String body, String location) {
    }
}
