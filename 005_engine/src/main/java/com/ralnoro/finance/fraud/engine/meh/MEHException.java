/*
 * An unchecked exception for history failures, carrying a message and, optionally, the underlying
 * cause.
 */
package com.ralnoro.finance.fraud.engine.meh;

public class MEHException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MEHException(final String message) {
        super(message);
    }

    public MEHException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
