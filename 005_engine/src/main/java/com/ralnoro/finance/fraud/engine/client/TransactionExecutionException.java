package com.ralnoro.finance.fraud.engine.client;

/**
 * A transaction could not be carried through one of its steps.
 */
public class TransactionExecutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransactionExecutionException(final String message) {
        super(message);
    }

    public TransactionExecutionException(final Throwable cause) {
        super(cause);
    }
}
