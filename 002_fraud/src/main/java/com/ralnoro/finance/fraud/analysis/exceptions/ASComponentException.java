package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * A part of the analysis server could not start or do its work.
 */
public class ASComponentException extends Exception {
    private static final long serialVersionUID = 1L;

    public ASComponentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
