package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.transaction.MessageCodec;

/**
 * A channel transactions are submitted through.
 */
public abstract class OSEChannel {
    public MessageCodec codec;

    protected OSEChannel() {
    }

    protected OSEChannel(final MessageCodec codec) {
        this.codec = codec;
    }

    /** Sends a transaction; a channel that answers returns once the reply is in it. */
    public abstract void submit(Object txn) throws InterruptedException;

    public abstract void close();

    /** False once the channel can no longer be used. */
    public abstract boolean isValid();
}
