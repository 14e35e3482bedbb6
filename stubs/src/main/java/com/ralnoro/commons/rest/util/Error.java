package com.ralnoro.commons.rest.util;

/**
 * Stand-in for the maker's REST commons library (not served): the error a REST call answers with,
 * its HTTP status, the service's own error code and a message.
 */
public class Error {
    private final int httpStatusCode;
    private final int errorCode;
    private final String message;

    public Error(int httpStatusCode, int errorCode, String message) {
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
