package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

/**
 * Big endian (network order) integers of 1 to 8 bytes. Decoding zero-extends values narrower
 * than 8 bytes.
 */
public final class ByteOrder {
	public static final ByteOrder BIG_ENDIAN = new ByteOrder();
	public static final ByteOrder NETWORK = BIG_ENDIAN;

	private ByteOrder() {}

	public void encode(long value, byte[] buf, int offset, int w) {
		for (int i = offset + w - 1; i >= offset; i--) {
			buf[i] = (byte)value;
			value >>= 8;
		}
	}

	public void encode(double value, byte[] buf, int offset, int w) {
		encode(Double.doubleToRawLongBits(value), buf, offset, w);
	}

	public long decodeLong(byte[] buf, int offset, int w) {
		long rv = 0;
		for (int i = offset, e = offset + w; i < e; i++)
			rv = (rv << 8) | (buf[i] & 0xFF);
		return rv;
	}

	/**
	 * Reads w bytes at offset without consuming them: the stream must support mark and reset.
	 * @throws BufferUnderflowException when the stream ends first
	 */
	public long decodeLong(InputStream istream, int offset, int w) throws IOException {
		istream.mark(offset + w);
		try {
			InputStreamUtils.skip(istream, offset);
			long rv = 0;
			for (int i = 0; i < w; i++) {
				final int b = istream.read();
				if (b < 0)
					throw new BufferUnderflowException();
				rv = (rv << 8) | b;
			}
			return rv;
		} finally {
			istream.reset();
		}
	}
}
