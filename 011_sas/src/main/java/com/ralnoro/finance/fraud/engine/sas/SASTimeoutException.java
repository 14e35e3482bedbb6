package com.ralnoro.finance.fraud.engine.sas;

/**
 * SAS did not answer, or no SAS process was free, in time.
 */
public class SASTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SASTimeoutException(final String message) {
        super(message);
    }
}
