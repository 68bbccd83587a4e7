/*
 * Stand-in for the callback endpoint of the SaaS registry, which is a platform service that can't be
 * had here. It accepts PUT requests under /saas-manager/v1/subscription-callback/ and keeps what
 * arrived, so a caller can see it; any other path answers 404.
 * Start: java -cp <classpath> standin.SaasRegistryStandIn <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SaasRegistryStandIn {
    public static final String CALLBACK_PATH = "/saas-manager/v1/subscription-callback/";

    /** One callback as it arrived. */
    public record Callback(String path, String authorization, String body) {
    }

    private final HttpServer server;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    private SaasRegistryStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(CALLBACK_PATH, this::handle);
        server.start();
    }

    public static SaasRegistryStandIn start(int port) throws IOException {
        return new SaasRegistryStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        SaasRegistryStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("SaaS registry stand-in listens on http://localhost:" + standIn.getPort() + CALLBACK_PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Callback> getCallbacks() {
        return callbacks;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 405;
        if ("PUT".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            callbacks.add(new Callback(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body));
            System.out.println("Callback " + exchange.getRequestURI().getPath() + ": " + body);
            code = 200;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
