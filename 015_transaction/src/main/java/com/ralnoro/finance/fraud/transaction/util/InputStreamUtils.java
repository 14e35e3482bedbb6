package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

public final class InputStreamUtils {

	/** The 8 bytes at offset, big endian, left in the stream. */
	public static long peekLong(InputStream istream, int offset) throws IOException {
		return ByteOrder.BIG_ENDIAN.decodeLong(istream, offset, 8);
	}

	/** The 2 bytes at offset, big endian, left in the stream. */
	public static int peekUnsignedShort(InputStream istream, int offset) throws IOException {
		return (int)ByteOrder.BIG_ENDIAN.decodeLong(istream, offset, 2);
	}

	/**
	 * Skips exactly n bytes.
	 * @throws BufferUnderflowException when the stream ends first
	 */
	public static void skip(InputStream istream, int n) throws IOException {
		while (n > 0) {
			final long skipped = istream.skip(n);
			if (skipped > 0) {
				n -= skipped;
			} else if (istream.read() >= 0) {
				n--;
			} else {
				throw new BufferUnderflowException();
			}
		}
	}

	private InputStreamUtils() {}
}
