package com.fensarix.hystrix.downstream;

import java.net.URI;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DownstreamConfiguration {

    @NotNull
    private String endpoint;

    @NotBlank
    private String apiKey;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Parsed on every call; an invalid value throws IllegalArgumentException here rather than at
     * binding.
     */
    public URI getEndpoint() {
        return URI.create(endpoint);
    }

    public void setApiKey(String key) {
        apiKey = key;
    }

    public String getApiKey() {
        return apiKey;
    }
}
