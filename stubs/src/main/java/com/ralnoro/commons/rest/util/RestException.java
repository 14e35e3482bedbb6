package com.ralnoro.commons.rest.util;

/**
 * Stand-in for the maker's REST commons library (not served): ends a REST call with its error.
 */
public class RestException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Error error;

    public RestException(Error error) {
        super(error.getMessage());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
