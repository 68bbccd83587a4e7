/*
 * Stand-in for the platform's Service Manager REST API, as far as HDI containers need it: service
 * plans (one offering with plans hdi-shared and schema), service instances and service bindings,
 * held in memory. Every operation ends at once, so a POST answers 201 with last_operation
 * succeeded. A binding gets made-up HANA credentials for its instance; no database is created.
 * Calls without "Authorization: Bearer <token>" get 401; the token itself is not checked.
 *
 * From the command line, after mvn compile:
 *   java -cp target/classes:<jackson-databind, -core and -annotations jars> standin.ServiceManagerStandIn <port>
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceManagerStandIn {

    private static final String PLANS = "/v1/service_plans";
    private static final String INSTANCES = "/v1/service_instances";
    private static final String BINDINGS = "/v1/service_bindings";
    private static final String PARAMETERS = "parameters";
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'((?:[^']|'')*)'\\s*");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Map<String, Object>> plans = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> bindings = new LinkedHashMap<>();

    private ServiceManagerStandIn(int port) throws IOException {
        String offeringId = UUID.randomUUID().toString();
        for (String name : List.of("hdi-shared", "schema")) {
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("id", UUID.randomUUID().toString());
            plan.put("name", name);
            plan.put("catalog_name", name);
            plan.put("service_offering_id", offeringId);
            plans.put((String) plan.get("id"), plan);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v1/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts a stand-in on the port; 0 picks a free one.
     */
    public static ServiceManagerStandIn start(int port) throws IOException {
        ServiceManagerStandIn standIn = new ServiceManagerStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServiceManagerStandIn standIn = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Service Manager stand-in listening on http://localhost:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * @return copies of the instances, each with the parameters it was created with
     */
    public synchronized List<Map<String, Object>> getInstances() {
        return copy(instances.values());
    }

    /**
     * @return copies of the bindings, each with its credentials and parameters
     */
    public synchronized List<Map<String, Object>> getBindings() {
        return copy(bindings.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, error("InternalServerError", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(exchange, 401, error("Unauthorized", "A bearer token is required"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String collection = null;
        String id = null;
        for (String c : List.of(PLANS, INSTANCES, BINDINGS)) {
            if (path.equals(c)) {
                collection = c;
            } else if (path.startsWith(c + "/") && path.indexOf('/', c.length() + 1) < 0) {
                collection = c;
                id = path.substring(c.length() + 1);
            }
        }
        if (collection == null) {
            send(exchange, 404, error("NotFound", "No such path " + path));
            return;
        }
        synchronized (this) {
            Map<String, Map<String, Object>> store = collection.equals(PLANS) ? plans
                    : collection.equals(INSTANCES) ? instances : bindings;
            if (method.equals("GET") && id == null) {
                list(exchange, store);
            } else if (method.equals("GET")) {
                Map<String, Object> object = store.get(id);
                if (object == null) {
                    send(exchange, 404, error("NotFound", "No object with id " + id));
                } else {
                    send(exchange, 200, answer(object));
                }
            } else if (method.equals("POST") && id == null && !collection.equals(PLANS)) {
                Map<String, Object> body = readBody(exchange);
                if (body == null) {
                    send(exchange, 400, error("BadRequest", "The body is no JSON object"));
                } else if (collection.equals(INSTANCES)) {
                    createInstance(exchange, body);
                } else {
                    createBinding(exchange, body);
                }
            } else if (method.equals("DELETE") && id != null && !collection.equals(PLANS)) {
                delete(exchange, collection, store, id);
            } else {
                send(exchange, 405, error("MethodNotAllowed", method + " " + path + " is not supported"));
            }
        }
    }

    private void list(HttpExchange exchange, Map<String, Map<String, Object>> store) throws IOException {
        Map<String, String> conditions = new HashMap<>();
        String fieldQuery = queryParameter(exchange, "fieldQuery");
        if (fieldQuery != null && !fieldQuery.isBlank()) {
            // Only fieldQuery is read, and only eq conditions joined by and; the Service Manager
            // API also takes other operators and a labelQuery. Here other operators give 400, and
            // a labelQuery is ignored, so every item that meets the field conditions is returned.
            for (String part : fieldQuery.split("(?i)\\s+and\\s+")) {
                Matcher matcher = CONDITION.matcher(part);
                if (!matcher.matches()) {
                    send(exchange, 400, error("BadRequest", "Unsupported fieldQuery " + fieldQuery));
                    return;
                }
                conditions.put(matcher.group(1), matcher.group(2).replace("''", "'"));
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> object : store.values()) {
            boolean matches = conditions.entrySet().stream()
                    .allMatch(c -> object.get(c.getKey()) != null && String.valueOf(object.get(c.getKey())).equals(c.getValue()));
            if (matches) {
                items.add(answer(object));
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("num_items", items.size());
        page.put("items", items);
        send(exchange, 200, page);
    }

    private void createInstance(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object name = body.get("name");
        Object planId = body.get("service_plan_id");
        if (!(name instanceof String) || ((String) name).isBlank() || !(planId instanceof String)) {
            send(exchange, 400, error("BadRequest", "name and service_plan_id are required"));
            return;
        }
        if (!plans.containsKey(planId)) {
            send(exchange, 400, error("BadRequest", "No service plan with id " + planId));
            return;
        }
        if (instances.values().stream().anyMatch(i -> name.equals(i.get("name")))) {
            send(exchange, 409, error("Conflict", "An instance named " + name + " exists"));
            return;
        }
        Object labels = body.getOrDefault("labels", Map.of());
        if (!(labels instanceof Map) || !((Map<?, ?>) labels).values().stream().allMatch(v -> v instanceof List)) {
            send(exchange, 400, error("BadRequest", "labels must map names to lists of values"));
            return;
        }
        Object parameters = body.getOrDefault(PARAMETERS, Map.of());
        if (!(parameters instanceof Map)) {
            send(exchange, 400, error("BadRequest", "parameters must be an object"));
            return;
        }
        Map<String, Object> instance = newObject((String) name);
        instance.put("service_plan_id", planId);
        instance.put("ready", true);
        instance.put("usable", true);
        instance.put("labels", labels);
        instance.put(PARAMETERS, parameters);
        instances.put((String) instance.get("id"), instance);
        send(exchange, 201, answer(instance));
    }

    private void createBinding(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object name = body.get("name");
        Object instanceId = body.get("service_instance_id");
        if (!(name instanceof String) || ((String) name).isBlank() || !(instanceId instanceof String)) {
            send(exchange, 400, error("BadRequest", "name and service_instance_id are required"));
            return;
        }
        Map<String, Object> instance = instances.get(instanceId);
        if (instance == null) {
            send(exchange, 404, error("NotFound", "No service instance with id " + instanceId));
            return;
        }
        Object parameters = body.getOrDefault(PARAMETERS, Map.of());
        if (!(parameters instanceof Map)) {
            send(exchange, 400, error("BadRequest", "parameters must be an object"));
            return;
        }
        Map<String, Object> binding = newObject((String) name);
        binding.put("service_instance_id", instanceId);
        binding.put("ready", true);
        binding.put("credentials", credentials(instance));
        binding.put(PARAMETERS, parameters);
        bindings.put((String) binding.get("id"), binding);
        send(exchange, 201, answer(binding));
    }

    private void delete(HttpExchange exchange, String collection, Map<String, Map<String, Object>> store, String id) throws IOException {
        if (!store.containsKey(id)) {
            send(exchange, 404, error("NotFound", "No object with id " + id));
            return;
        }
        if (collection.equals(INSTANCES) && bindings.values().stream().anyMatch(b -> id.equals(b.get("service_instance_id")))) {
            send(exchange, 409, error("Conflict", "Instance " + id + " still has bindings"));
            return;
        }
        store.remove(id);
        send(exchange, 200, Map.of());
    }

    /**
     * Made-up credentials of an HDI container: the schema is named after the instance.
     */
    private Map<String, Object> credentials(Map<String, Object> instance) {
        String schema = ((String) instance.get("id")).replace("-", "").substring(0, 20).toUpperCase(Locale.ROOT);
        Object databaseId = ((Map<?, ?>) instance.get(PARAMETERS)).get("database_id");
        String host = databaseId != null ? databaseId + ".hana.standin.local" : "hana.standin.local";
        String port = "443";
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("schema", schema);
        credentials.put("user", schema + "_RT");
        credentials.put("password", secret());
        credentials.put("hdi_user", schema + "_DT");
        credentials.put("hdi_password", secret());
        credentials.put("host", host);
        credentials.put("port", port);
        credentials.put("url", "jdbc:sap://" + host + ":" + port + "?encrypt=true&currentschema=" + schema);
        credentials.put("driver", "com.sap.db.jdbc.Driver");
        if (databaseId != null) {
            credentials.put("database_id", databaseId);
        }
        return credentials;
    }

    private static Map<String, Object> newObject(String name) {
        String now = Instant.now().toString();
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("type", "create");
        operation.put("state", "succeeded");
        operation.put("created_at", now);
        operation.put("updated_at", now);
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", UUID.randomUUID().toString());
        object.put("name", name);
        object.put("created_at", now);
        object.put("updated_at", now);
        object.put("last_operation", operation);
        return object;
    }

    /** The object as the API shows it: parameters are not part of it. */
    private static Map<String, Object> answer(Map<String, Object> object) {
        Map<String, Object> copy = deepCopy(object);
        copy.remove(PARAMETERS);
        return copy;
    }

    private static List<Map<String, Object>> copy(Iterable<Map<String, Object>> objects) {
        List<Map<String, Object>> copies = new ArrayList<>();
        objects.forEach(o -> copies.add(deepCopy(o)));
        return copies;
    }

    private static Map<String, Object> deepCopy(Map<String, Object> object) {
        return mapper.convertValue(object, new TypeReference<Map<String, Object>>() { });
    }

    private static String secret() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder secret = new StringBuilder("Pw");
        for (byte b : bytes) {
            secret.append(String.format("%02x", b));
        }
        return secret.toString();
    }

    private static Map<String, Object> readBody(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            return mapper.readValue(in, new TypeReference<Map<String, Object>>() { });
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Map<String, Object> error(String error, String description) {
        return Map.of("error", error, "description", description);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
