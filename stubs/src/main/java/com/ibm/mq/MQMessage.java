/*
 * Stand-in for IBM MQ's MQMessage (see MQQueueManager): its descriptor fields the project reads and
 * writes, and its body, written at the end and read from the front.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MQMessage {
    /** Given by the put when it is not set; a reply keeps its request's. */
    public byte[] messageId;
    public int messageType;
    public String replyToQueueName;
    public String replyToQueueManagerName;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] data = new byte[0];
    private int position;

    /** Empties the body; the descriptor fields stay. */
    public void clearMessage() throws IOException {
        written.reset();
        data = new byte[0];
        position = 0;
    }

    byte[] body() {
        final byte[] w = written.toByteArray();
        if (w.length == 0) return data;
        final byte[] rv = new byte[data.length + w.length];
        System.arraycopy(data, 0, rv, 0, data.length);
        System.arraycopy(w, 0, rv, data.length, w.length);
        return rv;
    }

    void setBody(final byte[] body) {
        written.reset();
        data = body;
        position = 0;
    }

    /** Where the next read starts. */
    public int getDataOffset() throws IOException {
        return position;
    }

    /** Moves where the next read starts. */
    public void seek(final int offset) throws IOException {
        if (offset < 0 || offset > body().length) throw new EOFException();
        position = offset;
    }

    /** How many bytes of the body are left to read. */
    public int getDataLength() throws IOException {
        return body().length - position;
    }

    public int readUnsignedByte() throws IOException {
        final byte[] b = body();
        if (position >= b.length) throw new EOFException();
        return b[position++] & 0xFF;
    }

    public void readFully(final byte[] b, final int off, final int len) throws IOException {
        final byte[] body = body();
        if (position + len > body.length) throw new EOFException();
        System.arraycopy(body, position, b, off, len);
        position += len;
    }

    public void write(final byte[] b, final int off, final int len) throws IOException {
        written.write(b, off, len);
    }

    public void writeInt(final int v) throws IOException {
        written.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    public void writeShort(final int v) throws IOException {
        written.write(new byte[] {(byte) (v >>> 8), (byte) v});
    }
}
