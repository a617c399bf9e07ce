/*
 * Runs the library's beans in a small Spring Boot app against a real HTTP downstream on a free
 * local port and checks what DownstreamHandler returns for each case. A single canned handler
 * picks the answer from the request path: a cached body, a client error, a list, an echo of
 * headers and body, a slow reply and a server error. The tests cover sync and async calls,
 * converters, error fallbacks, logging with the request attributes and start-up validation of the
 * API key.
 */
package com.fensarix.hystrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensarix.hystrix.downstream.DownstreamHandler;
import com.fensarix.hystrix.error.ConverterException;
import com.fensarix.logging.error.ErrorMessage;
import com.fensarix.logging.log.CurrentRequestAttributes;
import com.fensarix.logging.log.CurrentRequestLogger;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.bind.validation.BindValidationException;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The library inside a Spring Boot app, against a downstream served by the JDK's HttpServer.
 */
@SpringBootTest(classes = DownstreamHandlerTest.App.class, properties = "downstream.apiKey=test-key")
@ExtendWith(OutputCaptureExtension.class)
class DownstreamHandlerTest {

    /**
     * Scanning only com.fensarix.hystrix loads the library's handler and configuration for this
     * test app.
     */
    @SpringBootApplication(scanBasePackages = "com.fensarix.hystrix")
    static class App {
    }

    /**
     * Started when the class loads, before the Spring context, so its port is already known when
     * the endpoint property below is read.
     */
    private static final HttpServer DOWNSTREAM = startDownstream();

    @Autowired
    private DownstreamHandler handler;

    @DynamicPropertySource
    static void endpoint(DynamicPropertyRegistry registry) {
        // The endpoint ends in /api, so relative paths such as "items/7" arrive as /api/items/7,
        // inside the context that answer serves.
        registry.add("downstream.endpoint", () -> "http://127.0.0.1:" + DOWNSTREAM.getAddress().getPort() + "/api");
    }

    @AfterAll
    static void stopDownstream() {
        DOWNSTREAM.stop(0);
    }

    private static HttpServer startDownstream() {
        try {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the JDK uses its
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", DownstreamHandlerTest::answer);
            // Without an executor the JDK serves every exchange on one thread, so the 1.5-second
            // slow reply would hold up any other request.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // These are the defaults, so any branch that does not set them replies 200 with
        // {"id":"7"}.
        int status = 200;
        String answer = "{\"id\":\"7\"}";
        if (path.equals("/api/items/7")) {
            // Only item 7 carries Cache-Control, which the first test expects to see passed
            // through.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
        } else if (path.equals("/api/items/8")) {
            status = 404;
            // The body has the same errors/key/message shape as ErrorMessage, so the handler can
            // hand these errors on.
            answer = "{\"errors\":[{\"key\":\"item.missing\",\"message\":\"No item 8\"}]}";
        } else if (path.equals("/api/list")) {
            answer = "[1,2]";
        } else if (path.equals("/api/echo")) {
            status = 201;
            // Joins both headers and the raw body with spaces, so one string shows what was sent;
            // a missing header appears as "null".
            answer = exchange.getRequestHeaders().getFirst("X-Api-Key") + " " + exchange.getRequestHeaders().getFirst("X-Trace") + " " + body;
        } else if (path.equals("/api/slow")) {
            try {
                // Sleeps long enough that the handler gives up and answers 503, which is what the
                // timeout test expects.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        } else {
            // Any other path, such as "broken", gives 500 and keeps the default body.
            status = 500;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, so Content-Length matches
        // what is written.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void getReturnsBodyAndCacheControl() {
        ResponseEntity response = handler.get("items/{id}", Map.class, new Object[] {"7"});
        assertEquals(HttpStatus.OK, response.getStatusCode());
        // The downstream's max-age=60 comes back in the handler's response headers.
        assertEquals("max-age=60", response.getHeaders().getCacheControl());
        assertEquals(Map.of("id", "7"), response.getBody());
    }

    @Test
    void getReturnsDownstreamClientErrors() {
        ResponseEntity response = handler.get("items/{id}", Map.class, new Object[] {"8"});
        // A downstream 404 keeps its status and its own error key and message rather than falling
        // back.
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        assertError(response, "item.missing", "No item 8");
    }

    @Test
    void getFallsBackToInternalServerErrorLoggedWithTheRequestAttributes(CapturedOutput output) {
        // Attributes set on the test thread must appear in the error log written for this call.
        CurrentRequestLogger.setAttributes(new CurrentRequestAttributes(Collections.singletonMap("requestId", "r-500")));
        try {
            ResponseEntity response = handler.get("broken", Map.class, new Object[0]);
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
            // On a 500 the downstream body is dropped and both key and message are the reason
            // phrase.
            assertError(response, "Internal Server Error", "Internal Server Error");
        } finally {
            // Clearing in finally stops the thread-local from leaking into other tests that run on
            // this thread.
            CurrentRequestLogger.clearAttributes();
        }
        // The expected text is the attributes' map form followed by the logged message, matching
        // the logger's "{} {}" pattern.
        assertTrue(output.getOut().contains("{requestId=r-500} 500 Internal Server Error"), output.getOut());
    }

    @Test
    void getOfASlowDownstreamTimesOutWithServiceUnavailable() {
        ResponseEntity response = handler.get("slow", Map.class, new Object[0]);
        assertEquals(HttpStatus.SERVICE_UNAVAILABLE, response.getStatusCode());
        assertError(response, "Service Unavailable", "Service Unavailable");
    }

    @Test
    @SuppressWarnings("unchecked")
    void getWithConverterConvertsOrPassesTheConverterFailureOn() {
        // The converter replaces the parsed map with its "id" value, so the body becomes the
        // string "7".
        ResponseEntity response = handler.get("items/{id}", Map.class, new Object[] {"7"}, body -> ((Map) body).get("id"));
        assertEquals("7", response.getBody());
        // A converter failure is thrown to the caller as ConverterException instead of being
        // turned into an error response.
        assertThrows(ConverterException.class, () -> handler.get("items/{id}", Map.class, new Object[] {"7"}, body -> {
            throw new IllegalStateException("bad body");
        }));
    }

    @Test
    void asyncCallsReturnTheResultThroughTheFuture() throws Exception {
        assertEquals(Map.of("id", "7"), handler.asyncGet("items/{id}", Map.class, new Object[] {"7"}).get().getBody());
        // The type reference keeps List<Integer>, so the JSON [1,2] is read as a list of Integers.
        assertEquals(List.of(1, 2), handler.asyncExchange("list", new ParameterizedTypeReference<List<Integer>>() { }, new Object[0])
                .get().getBody());
    }

    @Test
    void postSendsBodyAndHeaders() {
        // The map body is sent as JSON, and each entry of the header map is sent as a request
        // header.
        ResponseEntity<String> response = handler.post("echo", String.class, Map.of("name", "pen"), Map.of("X-Api-Key", "test-key", "X-Trace", "t-1"));
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        assertEquals("test-key t-1 {\"name\":\"pen\"}", response.getBody());
    }

    @Test
    void startUpFailsWithABlankApiKey() {
        // Hystrix plugins are JVM-wide and the failing app registers its strategy again.
        HystrixPlugins.reset();
        // The blank apiKey " " has to fail validation while the context starts, and
        // WebApplicationType.NONE keeps this second app from opening a web server.
        Exception failure = assertThrows(Exception.class, () -> new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .run("--downstream.endpoint=http://127.0.0.1/", "--downstream.apiKey= "));
        // The binding error arrives wrapped in start-up exceptions, so the root cause is checked.
        assertInstanceOf(BindValidationException.class, NestedExceptionUtils.getMostSpecificCause(failure));
    }

    /**
     * Only the first error entry is checked.
     */
    private static void assertError(ResponseEntity response, String key, String message) {
        ErrorMessage body = (ErrorMessage) response.getBody();
        assertEquals(key, body.getErrors().get(0).getKey());
        assertEquals(message, body.getErrors().get(0).getMessage());
    }
}
