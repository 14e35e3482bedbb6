package com.ralnoro.finance.fraud.transaction.util;

import java.io.IOException;

/**
 * Where encoded transactions are written.
 */
public interface OutputStream {
	void write(byte[] source, int offset, int length) throws IOException;

	/** Writes a 4 byte big endian int. */
	void writeInt(int val) throws IOException;

	/** Writes a 2 byte big endian unsigned short. */
	void writeUnsignedShort(int val) throws IOException;

	void close() throws IOException;
}
