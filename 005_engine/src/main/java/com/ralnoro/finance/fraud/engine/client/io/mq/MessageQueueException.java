package com.ralnoro.finance.fraud.engine.client.io.mq;

/**
 * A queue could not be reached, read or written.
 */
public class MessageQueueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MessageQueueException(final String message) {
        super(message);
    }

    public MessageQueueException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
