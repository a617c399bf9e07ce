/*
 * Exposes GET and POST on /items/{id} and forwards each call to the downstream API through the
 * library's DownstreamHandler, which Spring injects with DownstreamConfiguration through the
 * constructor. GET hands the id to the handler as a template argument and returns whatever entity
 * comes back. POST builds the path itself and adds the configured API key as a header.
 */
package com.fensarix.example;

import com.fensarix.hystrix.downstream.DownstreamConfiguration;
import com.fensarix.hystrix.downstream.DownstreamHandler;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves items from the downstream API through the library's DownstreamHandler.
 */
@SpringBootApplication(scanBasePackages = "com.fensarix")
@RestController
public class ExampleApplication {

    private final DownstreamHandler downstreamHandler;

    private final DownstreamConfiguration downstreamConfiguration;

    public ExampleApplication(DownstreamHandler downstreamHandler, DownstreamConfiguration downstreamConfiguration) {
        this.downstreamHandler = downstreamHandler;
        this.downstreamConfiguration = downstreamConfiguration;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/items/{id}")
    public ResponseEntity get(@PathVariable String id) {
        // The id is passed separately from the "items/{id}" template, so the handler fills the
        // placeholder; the tests show "7" reaching the downstream as /api/items/7.
        return downstreamHandler.get("items/{id}", Map.class, new Object[] {id});
    }

    @PostMapping("/items/{id}")
    public ResponseEntity<Map> post(@PathVariable String id, @RequestBody Map body) {
        // The path is concatenated here rather than templated, so the id goes into it as it
        // stands, and the map's entry is sent as the X-Api-Key request header.
        return downstreamHandler.post("items/" + id, Map.class, body, Map.of("X-Api-Key", downstreamConfiguration.getApiKey()));
    }
}
