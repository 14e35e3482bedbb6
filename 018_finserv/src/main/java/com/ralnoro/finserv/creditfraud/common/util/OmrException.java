/*
 * Subtype of ServiceException that adds no state of its own and passes a message, a cause or both
 * straight to the parent constructors.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.service.ServiceException;

public class OmrException extends ServiceException {

    public OmrException(String message) {
        super(message);
    }

    public OmrException(Throwable cause) {
        super(cause);
    }

    public OmrException(String message, Throwable cause) {
        super(message, cause);
    }

}
