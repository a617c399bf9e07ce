// Stand-in for the downstream API, which is each user's own: it keeps items in memory for the example
// app. Run with the JDK alone: java stubs/Downstream.java 8081
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JSON items by path id on localhost: POST stores the body and answers 201; any other
 * method returns the stored item with 200, or else a 404 error body.
 */
public class Downstream {

    private static final Map<String, String> ITEMS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/items/", Downstream::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/items/".length());
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        String item = ITEMS.get(id);
        if (exchange.getRequestMethod().equals("POST")) {
            item = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ITEMS.put(id, item);
            send(exchange, 201, item);
        } else if (item != null) {
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            send(exchange, 200, item);
        } else {
            send(exchange, 404, "{\"errors\":[{\"key\":\"item.missing\",\"message\":\"No item " + id + "\"}]}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
