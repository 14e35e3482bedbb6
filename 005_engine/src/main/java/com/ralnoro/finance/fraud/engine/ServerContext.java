package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;

/**
 * What the engine hands its services and actions when they start: the engine itself, and the
 * message API encoding the scoring models read (set when SAS starts).
 */
public class ServerContext extends StartContext {
    public final OSE ose;

    public ServerContext(final OSE ose) {
        super(ose.messageApiEncoding);
        this.ose = ose;
    }

    @Override
    public MessageAPIEncoding getMessageApiEncoding() {
        return (MessageAPIEncoding)super.getMessageApiEncoding();
    }

    /** Also the engine's encoding. */
    @Override
    public void setMessageApiEncoding(final MessageApiEncoding apie) {
        super.setMessageApiEncoding(apie);
        ose.messageApiEncoding = (MessageAPIEncoding)apie;
    }
}
