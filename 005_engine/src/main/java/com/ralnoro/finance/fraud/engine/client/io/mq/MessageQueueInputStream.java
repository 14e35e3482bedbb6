/*
 * Exposes the unread data of an MQ message as an InputStream. Every read moves the message's own
 * position, and mark and reset save and seek to a data offset.
 */
package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the body of a message taken from a queue; it ends where the message's data ends.
 */
public class MessageQueueInputStream extends InputStream {
    private final MQMessage message;
    private int mark;

    public MessageQueueInputStream(final MQMessage message) {
        this.message = message;
    }

    @Override
    public int available() throws IOException {
        return message.getDataLength();
    }

    @Override
    public int read() throws IOException {
        // Returns -1 once no data remains.
        return message.getDataLength() == 0 ? -1 : message.readUnsignedByte();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = Math.min(len, message.getDataLength());
        // Reports end of stream only when bytes were asked for, so a request for zero bytes
        // returns 0.
        if (n == 0 && len > 0) return -1;
        message.readFully(b, off, n);
        return n;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        try {
            // readlimit is ignored: the mark is a data offset, and reset seeks back to it however
            // far reading has gone. Before any mark it is 0.
            mark = message.getDataOffset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        message.seek(mark);
    }
}
