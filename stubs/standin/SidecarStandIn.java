/*
 * Stand-in for the MTX sidecar, an outside server that creates and upgrades the database containers
 * of tenants on other machines. This one only keeps tenants and jobs in memory and serves the
 * endpoints that SidecarAccess and ProvisioningService call. Every job ends at once. Start it from
 * the command line with the port as the only argument, or in-process with start(port).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SidecarStandIn {
    private static final String V1_SUBSCRIBE = "/mtx/v1/internal/provisioning/subscribe";
    private static final String V1_UNSUBSCRIBE = "/mtx/v1/internal/provisioning/unsubscribe";
    private static final String V1_UPGRADE = "/mtx/v1/model/asyncUpgrade";
    private static final String V1_STATUS = "/mtx/v1/model/status/";
    private static final String TENANT = "/-/cds/saas-provisioning/tenant/";
    private static final String UPGRADE = "/-/cds/saas-provisioning/upgrade";
    private static final Pattern POLL_JOB = Pattern.compile("/-/cds/jobs/pollJob\\(ID='([^'/]+)'\\)");

    private static final String JOB_ID_HEADER = "x-job-id";
    private static final String FINISHED = "FINISHED";
    private static final String FAILED = "FAILED";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService executor;

    // both guarded by this
    private final Set<String> tenants = new TreeSet<>();
    private final Map<String, Job> jobs = new HashMap<>();

    private SidecarStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sidecar-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free port. */
    public static SidecarStandIn start(int port) throws IOException {
        SidecarStandIn standIn = new SidecarStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to put into the destination's system property. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** The subscribed tenants, a copy. */
    public synchronized Set<String> getTenants() {
        return Collections.unmodifiableSet(new TreeSet<>(tenants));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.err.println("Usage: java standin.SidecarStandIn <port>");
            System.exit(2);
            return;
        }
        SidecarStandIn standIn = start(port);
        System.out.println("MTX sidecar stand-in listening on " + standIn.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
        } catch (BadRequest e) {
            answer = new Answer(400, Map.of("error", e.getMessage()), null);
        } catch (RuntimeException e) {
            answer = new Answer(500, Map.of("error", String.valueOf(e)), null);
        }
        try {
            if (answer.jobId != null) {
                exchange.getResponseHeaders().set(JOB_ID_HEADER, answer.jobId);
            }
            if (answer.body == null) {
                exchange.sendResponseHeaders(answer.code, -1);
            } else {
                byte[] bytes = mapper.writeValueAsBytes(answer.body);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.code, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(String method, String path, HttpExchange exchange) throws IOException, BadRequest {
        Matcher pollJob = POLL_JOB.matcher(path);
        if ("POST".equals(method) && V1_SUBSCRIBE.equals(path)) {
            Map<String, Object> body = readBody(exchange);
            Job job = subscribe(tenantOf(body));
            return isAsync(body) ? started(job, "jobID", 202) : new Answer(200, job.view("jobID"), null);
        }
        if ("POST".equals(method) && V1_UNSUBSCRIBE.equals(path)) {
            Map<String, Object> body = readBody(exchange);
            Job job = unsubscribe(tenantOf(body));
            return isAsync(body) ? started(job, "jobID", 202) : ended(job, "jobID", 204);
        }
        if ("POST".equals(method) && V1_UPGRADE.equals(path)) {
            // only asynchronous, and it answers 200
            return started(upgrade(tenantsOf(readBody(exchange))), "jobID", 200);
        }
        if ("GET".equals(method) && path.startsWith(V1_STATUS) && isSegment(path.substring(V1_STATUS.length()))) {
            return jobStatus(path.substring(V1_STATUS.length()), "jobID");
        }
        if (path.startsWith(TENANT) && isSegment(path.substring(TENANT.length()))) {
            String tenant = path.substring(TENANT.length());
            if ("PUT".equals(method)) {
                readBody(exchange);
                Job job = subscribe(tenant);
                return prefersAsync(exchange) ? started(job, "ID", 202) : new Answer(200, job.view("ID"), null);
            }
            if ("DELETE".equals(method)) {
                readBody(exchange);
                Job job = unsubscribe(tenant);
                return prefersAsync(exchange) ? started(job, "ID", 202) : ended(job, "ID", 204);
            }
        }
        if ("POST".equals(method) && UPGRADE.equals(path)) {
            Job job = upgrade(tenantsOf(readBody(exchange)));
            return prefersAsync(exchange) ? started(job, "ID", 202) : ended(job, "ID", 200);
        }
        if ("GET".equals(method) && pollJob.matches()) {
            return jobStatus(pollJob.group(1), "ID");
        }
        return new Answer(404, Map.of("error", "No endpoint " + method + " " + path), null);
    }

    private synchronized Job subscribe(String tenant) {
        tenants.add(tenant);
        return addJob("subscribe", Map.of(tenant, FINISHED));
    }

    private synchronized Job unsubscribe(String tenant) {
        return addJob("unsubscribe", Map.of(tenant, tenants.remove(tenant) ? FINISHED : FAILED));
    }

    /** No tenants given means all subscribed tenants. */
    private synchronized Job upgrade(List<String> requested) {
        Map<String, String> results = new LinkedHashMap<>();
        for (String tenant : requested.isEmpty() ? new ArrayList<>(tenants) : requested) {
            results.put(tenant, tenants.contains(tenant) ? FINISHED : FAILED);
        }
        return addJob("upgrade", results);
    }

    private synchronized Answer jobStatus(String jobId, String idKey) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return new Answer(404, Map.of("error", "Job " + jobId + " not known"), null);
        }
        return new Answer(200, job.view(idKey), null);
    }

    private Job addJob(String operation, Map<String, String> results) {
        Job job = new Job(UUID.randomUUID().toString(), operation, results);
        jobs.put(job.id, job);
        return job;
    }

    /** The answer to an asynchronous call: the job id in the header and the body. */
    private static Answer started(Job job, String idKey, int code) {
        return new Answer(code, Map.of(idKey, job.id), job.id);
    }

    /** The answer to a synchronous call: the given code on success, 404 when a tenant is not known. */
    private static Answer ended(Job job, String idKey, int successCode) {
        if (FAILED.equals(job.status)) {
            return new Answer(404, job.view(idKey), null);
        }
        return new Answer(successCode, successCode == 204 ? null : job.view(idKey), null);
    }

    private static boolean prefersAsync(HttpExchange exchange) {
        List<String> values = exchange.getRequestHeaders().get("prefer");
        return values != null && values.stream().anyMatch(v -> v.toLowerCase(Locale.ROOT).contains("respond-async"));
    }

    private static boolean isAsync(Map<String, Object> body) {
        return Boolean.parseBoolean(String.valueOf(body.get("async")));
    }

    private static boolean isSegment(String value) {
        return !value.isEmpty() && !value.contains("/");
    }

    private static String tenantOf(Map<String, Object> body) throws BadRequest {
        Object tenant = body.get("subscribedTenantId");
        if (!(tenant instanceof String) || ((String) tenant).isBlank()) {
            throw new BadRequest("No subscribedTenantId given");
        }
        return (String) tenant;
    }

    private static List<String> tenantsOf(Map<String, Object> body) throws BadRequest {
        Object given = body.get("tenants");
        List<String> tenants = new ArrayList<>();
        if (given == null) {
            return tenants;
        }
        if (!(given instanceof List)) {
            throw new BadRequest("tenants must be a list of tenant ids");
        }
        for (Object tenant : (List<?>) given) {
            if (!(tenant instanceof String) || ((String) tenant).isBlank()) {
                throw new BadRequest("Not a tenant id: " + tenant);
            }
            tenants.add((String) tenant);
        }
        return tenants;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readBody(HttpExchange exchange) throws IOException, BadRequest {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return new HashMap<>();
        }
        try {
            Map<String, Object> body = mapper.readValue(bytes, Map.class);
            return body != null ? body : new HashMap<>();
        } catch (JsonProcessingException e) {
            throw new BadRequest("Body is not a JSON object: " + e.getOriginalMessage());
        }
    }

    /** A job that has ended: the result per tenant, failed when any tenant failed. */
    private static class Job {
        final String id;
        final String operation;
        final Map<String, String> results;
        final String status;

        Job(String id, String operation, Map<String, String> results) {
            this.id = id;
            this.operation = operation;
            this.results = results;
            this.status = results.containsValue(FAILED) ? FAILED : FINISHED;
        }

        Map<String, Object> view(String idKey) {
            Map<String, Object> view = new LinkedHashMap<>();
            view.put(idKey, id);
            view.put("op", operation);
            view.put("status", status);
            Map<String, Object> perTenant = new LinkedHashMap<>();
            List<String> unknown = new ArrayList<>();
            results.forEach((tenant, result) -> {
                perTenant.put(tenant, Map.of("status", result));
                if (FAILED.equals(result)) {
                    unknown.add(tenant);
                }
            });
            view.put("tenants", perTenant);
            if (!unknown.isEmpty()) {
                view.put("error", "Tenant not known: " + String.join(", ", unknown));
            }
            return view;
        }
    }

    private static class Answer {
        final int code;
        final Object body;
        final String jobId;

        Answer(int code, Object body, String jobId) {
            this.code = code;
            this.body = body;
            this.jobId = jobId;
        }
    }

    private static class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }
}
