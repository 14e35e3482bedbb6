package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * An action of the analysis server failed.
 */
public class TASException extends Exception {
    private static final long serialVersionUID = 1L;

    public TASException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
