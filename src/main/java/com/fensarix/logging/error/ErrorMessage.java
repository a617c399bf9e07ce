/*
 * Holds the Error entries sent as an error body; the second constructor wraps a single key and
 * message.
 */
package com.fensarix.logging.error;

import java.util.Collections;
import java.util.List;

/**
 * The error body, written as {"errors":[{"key":...,"message":...}]}.
 */
public class ErrorMessage {

    private final List<Error> errors;

    public ErrorMessage(List<Error> errors) {
        this.errors = errors;
    }

    public ErrorMessage(String key, String message) {
        // singletonList gives a one-entry list that cannot be modified.
        this(Collections.singletonList(new Error(key, message)));
    }

    public List<Error> getErrors() {
        return errors;
    }
}
