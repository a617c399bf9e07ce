/*
 * Binds the downstream.* properties, validates them at startup, and builds the RestTemplate that
 * DownstreamHandler uses, so every request path resolves against the configured endpoint.
 */
package com.fensarix.hystrix.downstream;

import com.fensarix.hystrix.client.BasePathInterceptor;

import java.net.URI;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConfigurationProperties("downstream")
@Validated
public class DownstreamConfiguration {

    /**
     * Kept as a String and parsed on each getEndpoint call, so a malformed value fails there with
     * IllegalArgumentException, not during binding.
     */
    @NotNull
    private String endpoint;

    @NotBlank
    private String apiKey;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public URI getEndpoint() {
        return URI.create(endpoint);
    }

    public void setApiKey(String key) {
        apiKey = key;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * The handler's relative paths go to the endpoint through BasePathInterceptor.
     */
    @Bean
    public RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // The endpoint is read once, when the bean is created, so this template always uses that
        // value.
        restTemplate.getInterceptors().add(new BasePathInterceptor(getEndpoint()));
        return restTemplate;
    }
}
