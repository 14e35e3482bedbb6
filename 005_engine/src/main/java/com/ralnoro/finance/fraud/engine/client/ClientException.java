/*
 * An unchecked exception for a client failure, with a message and an optional cause.
 */
package com.ralnoro.finance.fraud.engine.client;

public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClientException(final String message) {
        super(message);
    }

    public ClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
