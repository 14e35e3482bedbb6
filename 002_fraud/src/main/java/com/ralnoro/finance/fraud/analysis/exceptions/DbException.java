package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * A database could not be reached or read.
 */
public class DbException extends ASComponentException {
    private static final long serialVersionUID = 1L;

    public DbException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
