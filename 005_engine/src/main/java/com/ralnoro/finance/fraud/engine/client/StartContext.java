package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;

/**
 * Handed to every action when it starts: the message API encoding its transactions use.
 */
public class StartContext {

    private MessageApiEncoding messageApiEncoding;

    public StartContext(final MessageApiEncoding apie) {
        this.messageApiEncoding = apie;
    }

    public MessageApiEncoding getMessageApiEncoding() {
        return messageApiEncoding;
    }

    public void setMessageApiEncoding(final MessageApiEncoding apie) {
        this.messageApiEncoding = apie;
    }
}
