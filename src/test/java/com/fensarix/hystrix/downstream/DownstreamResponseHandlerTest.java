/*
 * Calls DownstreamResponseHandler directly, with no Hystrix or HTTP: a supplier either returns a
 * ResponseEntity or throws a client error, and a function converts the body. Successes keep status
 * and Cache-Control and convert the body. A failing converter becomes ConverterException. Client
 * errors become a one-entry ErrorMessage built from the downstream's usable errors, or from the
 * status when none can be read.
 */
package com.fensarix.hystrix.downstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensarix.hystrix.error.ConverterException;
import com.fensarix.logging.error.ErrorMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

class DownstreamResponseHandlerTest {

    /**
     * A plain ObjectMapper is enough to read the JSON error bodies used below.
     */
    private final DownstreamResponseHandler handler = new DownstreamResponseHandler(new ObjectMapper());

    @Test
    void successKeepsStatusAndCacheControlAndConvertsTheBody() {
        // The cast picks the Function type; String::length turns "abc" into 3.
        ResponseEntity response = handler.call(() -> ResponseEntity.status(HttpStatus.CREATED)
                .cacheControl(CacheControl.maxAge(Duration.ofSeconds(60))).body("abc"), (Function<String, Integer>) String::length);

        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        assertEquals("max-age=60", response.getHeaders().getCacheControl());
        assertEquals(3, response.getBody());
    }

    @Test
    void converterFailureBecomesConverterException() {
        assertThrows(ConverterException.class, () -> handler.call(() -> ResponseEntity.ok("abc"), object -> {
            throw new IllegalStateException("bad");
        }));
    }

    @Test
    void clientErrorKeepsStatusAndDownstreamErrors() {
        String item = "{\"key\":\"item.missing\",\"message\":\"No item 7\"}";
        assertError(clientError(HttpStatus.NOT_FOUND, "{\"errors\":[" + item + "]}"), HttpStatus.NOT_FOUND, "item.missing", "No item 7");
        // Errors nested under "error" are still found, and the entry without key and message is
        // dropped, leaving the one that assertError expects.
        assertError(clientError(HttpStatus.BAD_REQUEST, "{\"error\":{\"errors\":[{\"x\":1}," + item + "]}}"),
                HttpStatus.BAD_REQUEST, "item.missing", "No item 7");
    }

    @Test
    void clientErrorWithoutUsableErrorsFallsBackToReasonPhrase() {
        // With no usable entry the key is the reason phrase and the message is code plus reason,
        // for example 409 gives "Conflict" and "409 Conflict".
        assertError(clientError(HttpStatus.CONFLICT, "{\"errors\":[{\"x\":1}]}"), HttpStatus.CONFLICT, "Conflict", "409 Conflict");
        // A numeric key is not usable either, so this also falls back.
        assertError(clientError(HttpStatus.CONFLICT, "{\"errors\":[{\"key\":1}]}"), HttpStatus.CONFLICT, "Conflict", "409 Conflict");
        // A body that is not JSON also falls back rather than throwing.
        assertError(clientError(HttpStatus.CONFLICT, "not json"), HttpStatus.CONFLICT, "Conflict", "409 Conflict");
    }

    private ResponseEntity clientError(HttpStatus status, String body) {
        return handler.call(() -> {
            // The exception carries the reason phrase and the body as UTF-8 bytes, as a real
            // RestTemplate client error would, and the identity converter leaves any body
            // unchanged.
            throw HttpClientErrorException.create(status, status.getReasonPhrase(), new HttpHeaders(),
                    body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }, object -> object);
    }

    private static void assertError(ResponseEntity response, HttpStatus status, String key, String message) {
        assertEquals(status, response.getStatusCode());
        ErrorMessage body = (ErrorMessage) response.getBody();
        assertEquals(1, body.getErrors().size());
        assertEquals(key, body.getErrors().get(0).getKey());
        assertEquals(message, body.getErrors().get(0).getMessage());
    }
}
