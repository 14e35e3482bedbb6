/*
 * Lets the transaction library encode straight into a ByteBuffer, each write going in at its
 * position in the buffer's byte order.
 */
package com.ralnoro.finance.fraud.engine.io;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.nio.ByteBuffer;

/**
 * Writes encoded transactions into a byte buffer at its position.
 */
public class ByteBufferOutputStream implements OutputStream {
    private final ByteBuffer buffer;

    public ByteBufferOutputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(final byte[] source, final int offset, final int length) {
        // The buffer does not grow; without room for all bytes it throws BufferOverflowException.
        buffer.put(source, offset, length);
    }

    @Override
    public void writeInt(final int val) {
        buffer.putInt(val);
    }

    @Override
    public void writeUnsignedShort(final int val) {
        // Only the low 16 bits are written, so 65535 goes out as 0xFFFF.
        buffer.putShort((short)val);
    }

    /**
     * Nothing to release: the buffer belongs to the caller.
     */
    @Override
    public void close() {
    }
}
