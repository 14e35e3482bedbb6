package com.ralnoro.finserv.common.security.authorization;

import java.util.Locale;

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

    /** The message in that locale; the messages are written in one language. */
    public String getLocalizedMessage(Locale locale) {
        return getLocalizedMessage();
    }
}
