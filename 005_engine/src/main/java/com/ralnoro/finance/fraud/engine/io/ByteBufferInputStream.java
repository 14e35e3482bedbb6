/*
 * Exposes the bytes between a buffer's position and limit as an InputStream, advancing the
 * buffer's own position as bytes are read or skipped.
 */
package com.ralnoro.finance.fraud.engine.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a byte buffer from its position to its limit.
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buffer;

    public ByteBufferInputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public int read() {
        // The mask turns a byte such as -1 (0xFF) into 255, so no data byte is mistaken for the
        // end value -1.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        // A zero length returns 0 even at the end, as the InputStream contract asks.
        if (len == 0) return 0;
        if (!buffer.hasRemaining()) return -1;
        final int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public long skip(final long n) {
        // Clamps to 0..remaining: with 10 bytes left, skip(25) moves 10 and skip(-3) moves none;
        // the int cast cannot overflow.
        final int k = (int)Math.max(0, Math.min(n, buffer.remaining()));
        buffer.position(buffer.position() + k);
        return k;
    }
}
