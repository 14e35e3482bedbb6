package com.ralnoro.finserv.creditfraud.mapper.builder;

/**
 * An object could not be mapped to the type asked for.
 */
public class ValidatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
