package com.fensarix.logging.error;

/**
 * One error of an error body: a key a client can match and a readable message.
 */
public class Error {

    private final String key;

    private final String message;

    public Error(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
