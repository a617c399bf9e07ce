/*
 * Checks that BasePathInterceptor joins its base URI and a request's relative path with a single
 * slash, whether the base ends with one and whether the path starts with one, and that a base
 * which cannot form a URL fails at construction.
 */
package com.fensarix.hystrix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.http.client.MockClientHttpRequest;

class BasePathInterceptorTest {

    @Test
    void prependsTheBaseToTheRelativePath() throws IOException {
        assertEquals("http://localhost:8081/api/items/7", sentUri("http://localhost:8081/api", "items/7"));
        assertEquals("http://localhost:8081/api/items/7", sentUri("http://localhost:8081/api/", "/items/7"));
    }

    @Test
    void baseThatCannotFormAUrlIsRejected() {
        // The URI parses, so it is the interceptor's constructor that must reject the unknown
        // scheme.
        assertThrows(IllegalArgumentException.class, () -> new BasePathInterceptor(URI.create("nosuchscheme://host/")));
    }

    private static String sentUri(String base, String path) throws IOException {
        // A one-slot array works as a holder because the lambda may capture only effectively final
        // locals.
        URI[] sent = new URI[1];
        new BasePathInterceptor(URI.create(base)).intercept(new MockClientHttpRequest(HttpMethod.GET, URI.create(path)), new byte[0],
                (request, body) -> {
                    sent[0] = request.getURI();
                    return null;
                });
        return sent[0].toString();
    }
}
