package com.ralnoro.finserv.creditfraud.rules;

/**
 * The contents table of a lookup list is not there.
 */
public class BadLookupListContentsFileNameException extends Exception {
    private static final long serialVersionUID = 1L;

    public BadLookupListContentsFileNameException(String message, Throwable cause) {
        super(message, cause);
    }
}
