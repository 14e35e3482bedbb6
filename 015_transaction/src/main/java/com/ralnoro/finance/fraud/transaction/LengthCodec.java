/*
 * Reads and writes the big-endian length prefix in front of a message. Only two shared instances
 * exist, of width 2 and 4, and getLengthCodec picks one. peekLength decodes through ByteOrder with
 * mark and reset, so the stream must support marking. readLength peeks and then skips exactly size
 * bytes.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.ByteOrder;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A big-endian length prefix of 2 (unsigned) or 4 bytes.
 */
public final class LengthCodec {
	public static final LengthCodec PREPEND2 = new LengthCodec(2);
	public static final LengthCodec PREPEND4 = new LengthCodec(4);

	public final int size;

	private LengthCodec(int size) {
		this.size = size;
	}

	public static LengthCodec getLengthCodec(int size) {
		switch(size) {
		case 2: return PREPEND2;
		case 4: return PREPEND4;
		default: throw new IllegalArgumentException("no length codec of size " + size);
		}
	}

	/** Reads the length without consuming it. */
	public int peekLength(InputStream istream) throws IOException {
		return (int)ByteOrder.NETWORK.decodeLong(istream, 0, size);
	}

	public int readLength(InputStream istream) throws IOException {
		final int rv = peekLength(istream);
		InputStreamUtils.skip(istream, size);
		return rv;
	}

	public void putLength(byte[] bytes, int length) {
		// Only the low size bytes are kept. For example, 70000 (0x11170) in a 2-byte prefix is
		// stored as 0x1170, which reads back as 4464.
		ByteOrder.NETWORK.encode(length, bytes, 0, size);
	}

	public void writeLength(OutputStream ostream, int length) throws IOException {
		if(size == 2)
			ostream.writeUnsignedShort(length);
		else
			ostream.writeInt(length);
	}

	@Override
	public String toString() {
		return "PREPEND" + size;
	}
}
