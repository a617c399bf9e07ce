/*
 * Runs a deferred REST call and shapes its outcome into a ResponseEntity. A success keeps the
 * downstream status and Cache-Control header and passes the body through the caller's converter. A
 * 4xx HttpClientErrorException becomes a response with the same status and an ErrorMessage, parsed
 * from the downstream JSON body when possible. Any other exception escapes to the caller.
 */
package com.fensarix.hystrix.downstream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensarix.hystrix.error.ConverterException;
import com.fensarix.logging.error.ErrorMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

public class DownstreamResponseHandler {

    private final ObjectMapper objectMapper;

    public DownstreamResponseHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ResponseEntity call(RestCall<ResponseEntity> restCall, Function converter) {

        try {
            return handleSuccess(restCall.call(), converter);
        } catch (HttpClientErrorException exception) {
            return handleClientError(exception);
        }
    }

    /**
     * Only the status and Cache-Control are copied; all other downstream headers are dropped.
     */
    private static ResponseEntity handleSuccess(ResponseEntity downstream, Function converter) {

        return ResponseEntity.status(downstream.getStatusCode())
                .header(HttpHeaders.CACHE_CONTROL, downstream.getHeaders().getCacheControl())
                .body(applyConverter(converter, downstream.getBody()));
    }

    /**
     * Any converter exception, checked or runtime, is wrapped so callers can tell a conversion
     * failure from a transport failure.
     */
    private static <T> T applyConverter(Function<Object, T> converter, Object object) {
        try {
            return converter.apply(object);
        } catch (Exception exception) {
            throw new ConverterException(exception);
        }
    }

    private ResponseEntity handleClientError(HttpClientErrorException exception) {

        Optional<ErrorMessage> parsedMessage = Optional.empty();
        // Unreadable JSON, a non-object body, or a non-String key or message all land in this
        // catch, leaving parsedMessage empty.
        try {
            Map errorInfo = objectMapper.readValue(exception.getResponseBodyAsByteArray(), Map.class);

            parsedMessage = parseError(errorInfo);

        } catch (Exception ignored) { }

        ErrorMessage msg = parsedMessage.orElseGet(() -> new ErrorMessage(
                exception.getStatusCode().getReasonPhrase(), exception.getMessage()));

        return ResponseEntity.status(exception.getStatusCode()).body(msg);
    }

    /**
     * Checks the top level, then the first nested map holding errors in iteration order; e.g.
     * {"error":{"errors":[...]}} is found, deeper nesting is not.
     */
    private static Optional<ErrorMessage> parseError(Map response) {

        if (response.containsKey("errors")) {
            return convertErrors(response);
        }

        for (Object values : response.values()) {
            if (values instanceof Map && ((Map)values).containsKey("errors")) {
                return convertErrors((Map)values);
            }
        }

        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private static Optional<ErrorMessage> convertErrors(Map errorInfo) {

        List<com.fensarix.logging.error.Error> errors = new ArrayList<>();

        if (errorInfo.get("errors") instanceof List) {
            for (Object object : (List) errorInfo.get("errors")) {
                if (object instanceof Map) {
                    Map map = (Map) object;
                    // An entry needs a key or a message, and the missing one stays null; if no
                    // entry qualifies, the result is empty and the generic message is used.
                    if (map.containsKey("key") || map.containsKey("message")) {
                        com.fensarix.logging.error.Error error = new com.fensarix.logging.error.Error(
                                (String) map.get("key"), (String) map.get("message"));
                        errors.add(error);
                    }
                }
            }
        }

        return errors.isEmpty() ? Optional.empty() : Optional.of(new ErrorMessage(errors));
    }
}
