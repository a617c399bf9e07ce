package com.fensarix.logging.log;

import java.util.Map;

/**
 * The attributes of the request being served, such as its request id, written into each error log
 * line for that request.
 */
public class CurrentRequestAttributes {

    private final Map<String, String> attributes;

    public CurrentRequestAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
