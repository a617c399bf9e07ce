/*
 * Wraps RestTemplate GET calls to the downstream service in Hystrix commands and turns failures
 * into ErrorMessage responses. The synchronous and Future-returning variants share one path: each
 * builds a RestCall lambda and hands it, with a converter, to DownstreamResponseHandler. Failures
 * that handler does not absorb, timeouts included, reach the named fallbacks, which all funnel
 * into handleError. The POST method bypasses Hystrix and the response handler.
 */
package com.fensarix.hystrix.downstream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensarix.hystrix.error.ConverterException;
import com.fensarix.logging.error.ErrorMessage;
import com.fensarix.logging.log.CurrentRequestLogger;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.command.AsyncResult;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class DownstreamHandler {

    private final RestTemplate restTemplate;

    private final DownstreamResponseHandler downstreamResponseHandler;

    public DownstreamHandler(RestTemplate restTemplate, ObjectMapper objectMapper) {
        this.restTemplate = restTemplate;
        downstreamResponseHandler = new DownstreamResponseHandler(objectMapper);
    }

    private static ResponseEntity handleError(Throwable exception) {

        // The timeout is matched by exact class name rather than instanceof, so a subclass of that
        // exception takes the 500 branch.
        if (exception.getClass().getName().equals("com.netflix.hystrix.exception.HystrixTimeoutException")) {
            CurrentRequestLogger.error("Hystrix Timeout", null);
            return handleInternalError(HttpStatus.SERVICE_UNAVAILABLE);
        }
        CurrentRequestLogger.error(exception.getMessage(), exception);
        return handleInternalError(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Both ErrorMessage fields get the reason phrase, e.g. a 503 gives "Service Unavailable"
     * twice.
     */
    private static ResponseEntity handleInternalError(HttpStatus status) {
        return ResponseEntity.status(status).body(new ErrorMessage(status.getReasonPhrase(), status.getReasonPhrase()));
    }

    @SuppressWarnings("unchecked")
    @HystrixCommand(fallbackMethod = "fallbackGet")
    public ResponseEntity get(String path, Class responseType, Object[] args) {
        return getForEntity(path, responseType, args, object -> object);
    }

    /**
     * A throwing converter surfaces as ConverterException; listing it in ignoreExceptions makes
     * Hystrix skip fallbackGetWithConverter and propagate it to the caller.
     */
    @SuppressWarnings("unchecked")
    @HystrixCommand(fallbackMethod = "fallbackGetWithConverter", ignoreExceptions = ConverterException.class)
    public ResponseEntity get(String path, Class responseType, Object[] args, Function converter) {
        return getForEntity(path, responseType, args, converter);
    }

    /**
     * Returning the AsyncResult from makeAsyncCall is what makes javanica run this as an
     * asynchronous command; it shares fallbackGet with the synchronous get.
     */
    @SuppressWarnings("unchecked")
    @HystrixCommand(fallbackMethod = "fallbackGet")
    public Future<ResponseEntity> asyncGet(String path, Class responseType, Object[] args) {
        return asyncGetForEntity(path, responseType, args, object -> object);
    }

    @SuppressWarnings("unchecked")
    @HystrixCommand(fallbackMethod = "fallbackGetWithConverter", ignoreExceptions = ConverterException.class)
    public Future<ResponseEntity> asyncGet(String path, Class responseType, Object[] args, Function converter) {
        return asyncGetForEntity(path, responseType, args, converter);
    }

    /**
     * A ParameterizedTypeReference lets generic bodies such as lists be read; with no converter,
     * the body passes through as read.
     */
    @SuppressWarnings("unchecked")
    @HystrixCommand(fallbackMethod = "fallbackForExchange")
    public Future<ResponseEntity> asyncExchange(
            String path, ParameterizedTypeReference parameterizedTypeReference, Object[] args) {
        return asyncForExchange(path, parameterizedTypeReference, args);
    }

    /**
     * Fallbacks repeat the command's parameters plus a trailing Throwable, which is how javanica
     * matches them and passes the failure cause.
     */
    public ResponseEntity fallbackGet(String path, Class<?> responseType, Object[] args, Throwable exception) {
        return handleError(exception);
    }

    public ResponseEntity fallbackGetWithConverter(
            String path, Class<?> responseType, Object[] args, Function converter, Throwable exception) {
        return handleError(exception);
    }

    public ResponseEntity fallbackForExchange(
            String path, ParameterizedTypeReference parameterizedTypeReference, Object[] args, Throwable exception) {
        return handleError(exception);
    }


    @SuppressWarnings("unchecked")
    private ResponseEntity getForEntity(String path, Class responseType, Object[] args, Function converter) {
        // The lambda defers the HTTP call until the response handler runs it, so that handler can
        // catch HttpClientErrorException.
        return downstreamResponseHandler.call(() -> restTemplate.getForEntity(path, responseType, args), converter);
    }

    private Future<ResponseEntity> asyncGetForEntity(String path, Class responseType, Object[] args, Function converter) {
        return makeAsyncCall(() -> restTemplate.getForEntity(path, responseType, args), converter);
    }

    private Future<ResponseEntity> asyncForExchange(
            String path, ParameterizedTypeReference parameterizedTypeReference, Object[] args) {
        return makeAsyncCall(
                () -> restTemplate.exchange(path, HttpMethod.GET, null, parameterizedTypeReference, args), object -> object);
    }

    /**
     * Nothing runs here; javanica calls invoke() when it executes the command, and only then does
     * the REST call happen.
     */
    private Future<ResponseEntity> makeAsyncCall(RestCall<ResponseEntity> restCall, Function converter) {
        return new AsyncResult<ResponseEntity>() {
            @Override
            public ResponseEntity invoke() {
                return downstreamResponseHandler.call(restCall, converter);
            }
        };
    }

    /**
     * Not a Hystrix command, so RestTemplate failures propagate unconverted. Each header becomes a
     * one-value list, e.g. {Accept: json} to {Accept: [json]}.
     */
    public <T> ResponseEntity<T> post(String path, Class<T> responseType, Object body, Map<String, String> headers) {
        LinkedMultiValueMap<String, String> multiValueHeaders = new LinkedMultiValueMap<>(
                headers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> Collections.singletonList(entry.getValue()))));
        return restTemplate.exchange(path, HttpMethod.POST, new HttpEntity<>(body, multiValueHeaders), responseType);
    }
}
