package com.fensarix.hystrix.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

/**
 * Creates a new request with the full URL. RestTemplate sends the &quot;relative URL&quot; to the interceptor
 * and we need to prepend the base URL before passing it to the final executor.
 */
public class BasePathInterceptor implements ClientHttpRequestInterceptor {

    private final URL base;

    /**
     * Creates a new interceptor for the given base URL.
     * @param base URL
     */
    public BasePathInterceptor(URI base) {
        try {
            if (base.toString().endsWith("/")) {
                this.base = base.toURL();
            } else {
                this.base = new URL(base.toURL().toString() + "/");
            }
        } catch (MalformedURLException e) {
            // Rethrown unchecked, so a base that cannot form a URL fails when the interceptor is
            // built.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        return execution.execute(new BasePathModifier(request), body);
    }

    /**
     * Only the URI is replaced; the method and headers come from the wrapped request.
     */
    private class BasePathModifier extends HttpRequestWrapper {

        /**
         * Create a new instance of the {@code HttpRequestWrapper} based on the given request.
         *
         * @param request the request to wrap
         */
        public BasePathModifier(HttpRequest request) {
            super(request);
        }

        @Override
        public URI getURI() {
            try {
                String relativePath = this.getRequest().getURI().toString();
                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                return URI.create(base + relativePath);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
