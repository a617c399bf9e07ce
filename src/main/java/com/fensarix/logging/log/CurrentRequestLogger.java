package com.fensarix.logging.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs with the attributes of the request that the current thread serves.
 */
public final class CurrentRequestLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(CurrentRequestLogger.class);

    private static final ThreadLocal<CurrentRequestAttributes> ATTRIBUTES = new ThreadLocal<>();

    private CurrentRequestLogger() {
    }

    public static CurrentRequestAttributes currentAttributes() {
        return ATTRIBUTES.get();
    }

    public static void setAttributes(CurrentRequestAttributes attributes) {
        ATTRIBUTES.set(attributes);
    }

    public static void clearAttributes() {
        ATTRIBUTES.remove();
    }

    /**
     * Logs at ERROR with the current attributes; the stack trace is written when exception is not
     * null.
     */
    public static void error(String message, Throwable exception) {
        LOGGER.error("{} {}", currentAttributes(), message, exception);
    }
}
