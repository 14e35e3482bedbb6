package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frames whole transactions on a stream; the segments inside are framed by the segment codec.
 */
public abstract class TransactionCodec {

	/**
	 * No message framing: segments follow each other, and decode reads every whole segment
	 * available.
	 */
	public static final TransactionCodec NAKED = new TransactionCodec(SegmentCodec.NAKED) {
		@Override
		public boolean decode(Transaction txn, InputStream istream) throws IOException {
			int total = 0;
			for (int n; (n = segmentCodec.decode(istream, txn)) > 0;)
				total += n;
			return total > 0;
		}
	};

	protected final SegmentCodec segmentCodec;

	protected TransactionCodec(SegmentCodec segmentCodec) {
		this.segmentCodec = segmentCodec;
	}

	/**
	 * @return true once a whole transaction has been read into txn
	 */
	public abstract boolean decode(Transaction txn, InputStream istream) throws IOException;

	public void encode(OutputStream ostream, Transaction txn, MessageContent content) throws IOException {
		content.write(ostream, txn, segmentCodec);
	}

	/** Writes an already encoded command. */
	public void encodeCommand(OutputStream ostream, byte[] command, int offset, int length) throws IOException {
		ostream.write(command, offset, length);
	}

	/** Bytes of framing in front of a message. */
	public int getMessageOffset() {
		return 0;
	}
}
