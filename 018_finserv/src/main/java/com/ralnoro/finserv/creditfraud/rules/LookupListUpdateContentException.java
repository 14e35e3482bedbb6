package com.ralnoro.finserv.creditfraud.rules;

/**
 * The contents of a lookup list could not be changed.
 */
public class LookupListUpdateContentException extends Exception {
    private static final long serialVersionUID = 1L;

    public LookupListUpdateContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
