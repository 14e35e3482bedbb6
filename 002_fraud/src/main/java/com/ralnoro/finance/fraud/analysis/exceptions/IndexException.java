package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * An index could not be opened, read, written or removed.
 */
public class IndexException extends ASComponentException {
    private static final long serialVersionUID = 1L;

    public IndexException(final String message) {
        super(message, null);
    }

    public IndexException(final Exception cause) {
        super(cause.getMessage(), cause);
    }

    public IndexException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
