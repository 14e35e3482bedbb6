package com.ralnoro.finance.fraud.engine.meh;

/** The history's store cannot be reached. */
public class MEHConnectException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MEHConnectException(final String message) {
        super(message);
    }
}
