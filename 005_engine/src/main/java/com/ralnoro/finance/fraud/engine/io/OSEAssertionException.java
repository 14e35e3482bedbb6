/*
 * An unchecked exception for states the code treats as impossible.
 */
package com.ralnoro.finance.fraud.engine.io;

/**
 * Something that cannot happen happened.
 */
public class OSEAssertionException extends RuntimeException {
    /**
     * Lets instances be serialized across versions with unchanged fields.
     */
    private static final long serialVersionUID = 1L;

    public OSEAssertionException() {
    }

    public OSEAssertionException(final String message) {
        super(message);
    }

    public OSEAssertionException(final Throwable cause) {
        super(cause);
    }
}
