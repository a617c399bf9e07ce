/*
 * Marks a failure thrown by a response body converter, keeping its cause.
 */
package com.fensarix.hystrix.error;

public class ConverterException extends RuntimeException {

    public ConverterException(Throwable cause) {
        super(cause);
    }
}
