package com.ralnoro.finserv.common.security.authorization;

/**
 * The signed-in user may not do what was asked.
 */
public class AuthorizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthorizationException() {
    }

    public AuthorizationException(String message) {
        super(message);
    }
}
