package com.ralnoro.finserv.common.ags.data.sasinformat;

/**
 * A stored value could not be read with its SAS informat.
 */
public class SASParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public SASParsingException(final String message) {
        super(message);
    }

    public SASParsingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
