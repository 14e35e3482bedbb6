package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;

public class SegmentCodec {
	private static final Logger logger = Logger.getLogger(SegmentCodec.class);

	public static final SegmentCodec PREPEND4 = new PrependLength(LengthCodec.PREPEND4);
	public static final SegmentCodec NAKED = new SegmentCodec();

	public final int size;

	public int decodeLength(final byte[] bytes, final Segment seg, Encoding encoding, TransactionContext ctx) {
		return seg.getLength(bytes, encoding, ctx);
	}

	/**
	 * read rlen bytes of segment data from ch into bytes.
	 * @param ch        ch to read data from
	 * @param bytes     byte buffer to read data into
	 * @param rlen     length of the data to read
	 * @throws IOException
	 */
	public void decode(InputStream ch, byte[] bytes, int rlen) throws IOException {
		ch.read(bytes, size, rlen);
	}

	/**
	 * read rlen bytes from ch into the given segment of the transaction
	 * @param ch  ch to read length bytes from
	 * @param txn transaction being updated
	 * @param seg segment being updated
	 * @param rlen     length of the segment data
	 * @return rlen
	 * @throws IOException
	 */
	protected int decode(InputStream ch, Transaction txn, Segment seg, int rlen) throws IOException {
		txn.updateSegment(ch, seg, rlen);
		if(logger.isTraceEnabled())
			logger.trace("read " + seg + " " + rlen);
		return rlen;
	}

	/**
	 * decode a (possible partial) segment update message
	 *
	 * @param ch         ch containing segment updates.
	 * @param txn       transaction to update
	 * @return the number of bytes decoded, or 0 if not enough data was available
	 * @throws IOException
	 */
	public int decode(InputStream ch, Transaction txn) throws IOException {
		final MessageApiEncoding apie = txn.getMessageApiEncoding();
		final int avail = ch.available();
		if(avail < apie.minimumSegmentLength)
			return 0;
		try {
			final Segment seg = apie.peekSegment(ch, 0);
			final int rlen = seg.getLength(ch, txn.getEncoding(), txn.context);
			if(rlen < seg.getLength())
				throw new IOException("invalid length for " + seg + ": " + rlen);
			if(avail < rlen)
				return 0;
			return decode(ch, txn, seg, rlen);
		}catch(BufferUnderflowException e) {
			return 0;
		}
	}

	private static boolean assertSegmentLength(Transaction txn, SegmentType seg, int len) {
		final Segment s = txn.getApi().getSegment(seg);
		final int x = s.getLength(txn.getSegment(seg), txn.getEncoding(), txn.context);
		assert x == len : x + " != " + len;
		return true;
	}

	public int encode(OutputStream ch, Transaction txn, SegmentType seg) throws IOException {
		final int rv = txn.writeSegment(ch, seg);
		if(rv == 0)
			return 0;
		assert assertSegmentLength(txn, seg, rv);
		if(logger.isTraceEnabled())
			logger.trace("write " + seg + " " + rv);
		return rv;
	}

	protected SegmentCodec() {
		this.size = 0;
	}

	public static class PrependLength extends SegmentCodec {
		private final LengthCodec lengthCodec;

		protected PrependLength(LengthCodec codec) {
			this.lengthCodec = codec;
		}

		@Override
		public void decode(InputStream ch, byte[] bytes, int rlen) throws IOException {
			lengthCodec.putLength(bytes, rlen);
			ch.read(bytes, this.size, rlen);
		}

		@Override
		public int decode(InputStream ch, Transaction txn) throws IOException {
			final int readable = ch.available();
			final int len = lengthCodec.peekLength(ch);
			if(len < 0)
				throw new IOException("invalid segment length: " + len);
			if(readable - lengthCodec.size >= len) {
				InputStreamUtils.skip(ch, lengthCodec.size);
				txn.updateSegment(ch, len);
				return len;
			}
			return 0;
		}

		@Override
		public int encode(OutputStream ch, Transaction txn, SegmentType type) throws IOException {
			final int length = txn.getSegmentLength(type);
			lengthCodec.writeLength(ch, length);
			txn.writeSegment(ch, type);
			return length;
		}
	}
}
