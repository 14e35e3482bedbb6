/*
 * Holds one conversation's segments as encoded bytes in an array indexed by SegmentType ordinal,
 * with null meaning absent. A segment arrives in one of three ways: a fresh buffer is allocated
 * and initialized, a caller's array is stored, or bytes are read from a stream. A stream read
 * reuses a same-length buffer and recycles a different-length one to the context's
 * ByteArrayFactory. Layout, lengths and printing are delegated to the MessageAPI's Segment for
 * each type, and release returns all buffers and drops the context.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stateful object representing a single "conversation".  Segment data is stored as encoded bytes, one buffer per segment type.  Buffers are obtained from and recycled to the byte array factory of the transaction's TransactionContext.
 *
 */
public class Transaction {
	/**
	 * Cached because values() returns a new array on each call.
	 */
	private static final SegmentType[] SEGMENT_TYPES = SegmentType.values();
	/**
	 * The naked codec has no prefix, so stream reads fill buffers from offset 0.
	 */
	protected static final SegmentCodec segmentCodec = SegmentCodec.NAKED;

	public TransactionContext context = new TransactionContext();
	public MessageApiEncoding messageApiEncoding;
	protected byte[][] segments;

	public Transaction() {
		this(MessageApiEncoding.getDefault());
	}

	public Transaction(MessageApiEncoding messageApiEncoding) {
		this.messageApiEncoding = messageApiEncoding;
		segments = new byte[SegmentType.SEGMENT_TYPE_COUNT][];
	}

	public MessageApiEncoding getMessageApiEncoding() {
		return messageApiEncoding;
	}

	public boolean responseRequired() {
		return getMessageApiEncoding().responseRequired(this);
	}

	public MessageAPI getApi() {
		return messageApiEncoding.api;
	}

	public Encoding getEncoding() {
		return messageApiEncoding.encoding;
	}


	public boolean hasSegment(SegmentType segmentType) {
		return segments[segmentType.ordinal()] != null;
	}
	
	public byte[] getSegment(SegmentType type) {
		return segments[type.ordinal()];
	}

	/**
	 * The buffer is stored before Segment.initialize runs, because initialization writes fields
	 * into txn.getSegment(type).
	 */
	public byte[] addSegment(SegmentType type) {
		final ByteArrayFactory f = context.byteArrayFactory;
		final Segment seg = messageApiEncoding.api.getSegment(type);
		final byte[] rv = f.getByteArray(seg.getLength());
		addSegment(type, rv);
		seg.initialize(this);
		return rv;
	}

	public void addSegment(SegmentType type, byte[] bytes) {
		addSegment(type, bytes, false);
	}

	public void addSegment(SegmentType type, byte[] bytes, boolean initialize) {
		segments[type.ordinal()] = bytes;
		if(initialize)
			initializeSegment(type);
	}

	public void initializeSegment(SegmentType type) {
		this.getApi().getSegment(type).initialize(this);
	}

	public SegmentType updateSegment(InputStream istream, int length) throws IOException {
		assert istream.available() >= length;
		final Segment seg = messageApiEncoding.peekSegment(istream, 0);
		updateSegment(istream, seg, length);
		return seg.type;
	}

	/**
	 * Reuses the existing buffer only when its length equals length; otherwise it is recycled and
	 * replaced, so callers must not keep references to the old array.
	 */
	public void updateSegment(InputStream istream, Segment segment, int length) throws IOException {
		assert istream.available() >= length;
		final int ord = segment.type.ordinal();
		final byte[] bytes = segments[ord];
		if(bytes == null)
			segments[ord] = allocateAndRead(istream, length);
		else
			if(bytes.length != length) {
				context.byteArrayFactory.recycle(bytes);
				segments[ord] = allocateAndRead(istream, length);
			} else
				segmentCodec.decode(istream, bytes, length);
	}

	private byte[] allocateAndRead(InputStream istream, int len) throws IOException {
		final byte[] rv = context.byteArrayFactory.getByteArray(len);
		segmentCodec.decode(istream, rv, len);
		return rv;
	}

	/**
	 * The first two bytes are an unsigned length that excludes themselves, so 0x0010 means an
	 * 18-byte record. Returns 0 before reading the record when fewer bytes are available;
	 * otherwise copies the whole record, prefix included, into the buffer.
	 */
	public int updateSegment(InputStream istream, ByteArrayFactory factory) throws IOException {
		final int segmentLen = InputStreamUtils.peekUnsignedShort(istream, 0) + 2;
		if(istream.available() < segmentLen)
			return 0;
		final Segment seg = messageApiEncoding.peekSegment(istream, 0);
		final int segIdx = seg.type.ordinal();

		byte[] target = segments[segIdx];
		if(target == null || target.length != segmentLen) {
			target = factory.getByteArray(segmentLen, (byte)0);
			segments[segIdx] = target;
		}
		istream.read(target, 0, segmentLen);
		return segmentLen;
	}

	public int writeSegment(OutputStream ostream, SegmentType type) throws IOException {
		final byte[] bytes = getSegment(type);
		int len = 0;
		if(bytes != null) {
			len = bytes.length;
			ostream.write(bytes, 0, len);
		}
		return len;
	}

	/**
	 * Length comes from the Segment layout decoded over the stored bytes (static part plus any
	 * variable tail), not from the array size; absent segments give 0.
	 */
	public int getSegmentLength(SegmentType type) {
		final byte[] bytes = getSegment(type);
		if(bytes == null)
			return 0;
		final Segment seg = messageApiEncoding.api.getSegment(type);
		return segmentCodec.decodeLength(bytes, seg, getEncoding(), context);
	}

	/**
	 * Afterwards context is null, so any call that uses it fails; this must be the last call on
	 * the object.
	 */
	public void release() {
		final int len = segments.length;
		for(int i = 0; i < len; i++) {
			final byte[] seg = segments[i];
			if(seg != null) {
				segments[i] = null;
				context.byteArrayFactory.recycle(seg);
			}
		}
		context = null;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(100);
		builder.append(messageApiEncoding);
		final SegmentType[] types = SegmentType.values();
		builder.append("|");
		for(int i = 0; i < SegmentType.SEGMENT_TYPE_COUNT; i++) {
			if(segments[i] != null)
				builder.append(types[i].name());
		}
		return builder.toString();
	}

	/**
	 * Each present segment prints one line per field, and a space follows each segment.
	 */
	public void print(final Appendable out) throws IOException {
		final StringBuilder sb = new StringBuilder(4096);
		SegmentType[] segmentTypes = SegmentType.values();
		MessageAPI api = messageApiEncoding.api;
		int segmentTypeCnt = segments.length;
		for(int s = 0; s < segmentTypeCnt; s++) {
			if(segments[s] != null) {
				sb.setLength(0);
				api.getSegment(segmentTypes[s]).print(sb, this);
				out.append(sb);
				out.append(" ");
			}
		}
	}

	/**
	 * Visits present segments in ordinal order.
	 */
	public void visitSegments(Segment.Visitor segmentVisitor) {
		final MessageAPI api = messageApiEncoding.api;
		for(final SegmentType type : SEGMENT_TYPES)
			if(hasSegment(type))
				segmentVisitor.visitSegment(api.getSegment(type), this);
	}
}
