package com.ralnoro.finserv.common.service;

import java.util.Locale;

/**
 * A service could not do what was asked of it.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    /** The message in that locale; the messages are written in one language. */
    public String getLocalizedMessage(Locale locale) {
        return getLocalizedMessage();
    }
}
