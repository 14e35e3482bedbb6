package com.ralnoro.finance.fraud.engine.client;

/**
 * A setting that is missing or wrong.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final Throwable cause) {
        super(cause);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** The value that is wrong. */
    public ConfigurationException(final Object value) {
        super(String.valueOf(value));
    }
}
