package com.ralnoro.finserv.common.tas;

/**
 * The transaction analysis server could not answer.
 */
public class TASClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public TASClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
