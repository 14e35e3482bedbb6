/*
 * Adapts the transaction library's OutputStream to an IBM MQ message, so an encoder writes a
 * transaction straight into the message body; close does nothing, leaving the message to whoever
 * owns it.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQMessage;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

/**
 * Writes an encoded transaction into the body of a message to be put on a queue.
 */
public class MessageQueueOutputStream implements OutputStream {
    private final MQMessage message;

    public MessageQueueOutputStream(final MQMessage message) {
        this.message = message;
    }

    @Override
    public void write(final byte[] source, final int offset, final int length) throws IOException {
        message.write(source, offset, length);
    }

    @Override
    public void writeInt(final int val) throws IOException {
        message.writeInt(val);
    }

    @Override
    public void writeUnsignedShort(final int val) throws IOException {
        // writeShort keeps the low 16 bits, so any value from 0 to 65535 comes out as the same two
        // bytes an unsigned short would.
        message.writeShort(val);
    }

    @Override
    public void close() {
    }
}
