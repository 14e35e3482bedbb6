package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

import java.util.Arrays;

/**
 * Encodes and decodes dynamic values in a segment's variable area. Each entry starts with one byte
 * holding the DynamicFieldValue ordinal. TEXT then stores a 2-byte big-endian length and ASCII
 * bytes, LONG stores 8 bytes and INT stores 4 bytes, both in network order.
 */
public enum DynamicFieldValueType
{
	TEXT
	{
		public void append(DynamicFieldValue value, CharSequence csq, Transaction txn)
		{

			SegmentType type = value.segmentType;

			byte[] buf = txn.getSegment(type);
			Segment seg = txn.getApi().getSegment(type);

			int vlen = (int)seg.variableDataLength.getLong(txn);
			// Bytes in use are the fixed segment length plus the variable data so far, and a new
			// entry goes right after them.
			int crntLen = seg.getLength() + vlen;

			assert(crntLen <= buf.length); // if this assertion fails, you may be expanding
									// a segment that has already been encoded to
									// it's max length.
			int textLen = csq.length();
			// The length is stored in two bytes and read back as a signed short. Capping it at
			// 32767 keeps the decoded length non-negative.
			if (textLen > Short.MAX_VALUE)
			{
				DynamicField.logger.warn("truncating to " + Short.MAX_VALUE);
				textLen = Short.MAX_VALUE;
			}
			// -- calculate bytes required
			int addLen = 1 + 2 + textLen;
			int rqrdLen = crntLen + addLen;
			if (rqrdLen > buf.length) //we will need to expand
			{
				// Grows the buffer to exactly the size required and registers the copy with txn.
				// Later writes below go into the new array.
				buf = Arrays.copyOf(buf, rqrdLen);
				txn.addSegment(type, buf, false);
			}

			seg.variableDataLength.setLong(txn, vlen + addLen);

			int i = seg.getLength() + vlen;
			buf[i++] = (byte) value.ordinal();
			// Length high byte first, then the low byte.
			buf[i++] = (byte) (textLen >> 8);
			buf[i++] = (byte) (textLen & 0xFF);


			for (int t = 0; t < textLen; t++)
			{
				char c = csq.charAt(t);
				// With assertions disabled, a char above 0x7F is stored as its low 8 bits only.
				assert(c <= 0x7F); // validate that this is ASCII text.
				buf[i++] = (byte)c;
			}
		}
		public int decodeTrim(StringBuilder sb, byte[] buf, int offset)
		{
			int i = offset;
			if (i < 0 || i > buf.length - 2)
			{
				throw new IllegalArgumentException("text length out of range");
			}
			// The first byte is sign-extended, so a stored length of 0x8000 or more comes out
			// negative and is rejected.
			int len = ((buf[i++]<<8) | (buf[i++] & 0xFF)); // signed short
			if (len < 0 || len > buf.length - i)
			{
				throw new IllegalArgumentException("text length out of range: " + len);
			}
			int ee = i + len;
			for (; i < ee; i++)
				sb.append((char)buf[i]);
			// Counts the two length bytes plus the text, but not the key byte, which the caller
			// has already consumed.
			return 2 + len;
		}
	},
	LONG
	{
		@Override
		void append(DynamicFieldValue value, long longVal, Transaction txn)
		{

			SegmentType type = value.segmentType;

			byte[] buf = txn.getSegment(type);
			Segment seg = txn.getApi().getSegment(type);

			int vlen = (int)seg.variableDataLength.getLong(txn);
			int crntLen = seg.getLength() + vlen;

			assert(crntLen <= buf.length); // if this assertion fails, you may be expanding
									// a segment that has already been encoded to
									// it's max length.
			// -- calculate bytes required
			int addLen = 1 + 8;   // 1 byte for the Value type, 8 for the long
			int rqrdLen = crntLen + addLen;
			if (rqrdLen > buf.length) //we will need to expand
			{
				buf = Arrays.copyOf(buf, rqrdLen);
				txn.addSegment(type, buf, false);
			}

			seg.variableDataLength.setLong(txn, vlen + addLen);

			int i = seg.getLength() + vlen;
			buf[i++] = (byte) value.ordinal();
			// Eight bytes, big endian, right after the key byte.
			ByteOrder.NETWORK.encode(longVal, buf, i,8);
		}
		@Override
		public int decodeTrim(StringBuilder sb, byte[] buf, int offset)
		{
			if (offset < 0 || offset > buf.length - 8)
			{
				throw new IllegalArgumentException("long value out of range");
			}
			sb.append( ByteOrder.NETWORK.decodeLong(buf, offset,8));
			return 8;
		}
	},
	INT
	{
		@Override
		void append(DynamicFieldValue value, long longVal, Transaction txn)
		{

			SegmentType type = value.segmentType;

			byte[] buf = txn.getSegment(type);
			Segment seg = txn.getApi().getSegment(type);

			int vlen = (int)seg.variableDataLength.getLong(txn);
			int crntLen = seg.getLength() + vlen;

			assert(crntLen <= buf.length); // if this assertion fails, you may be expanding
									// a segment that has already been encoded to
									// it's max length.
			// -- calculate bytes required
			int addLen = 1 + 4;   // 1 byte for the Value type, 4 for the int
			int rqrdLen = crntLen + addLen;
			if (rqrdLen > buf.length) //we will need to expand
			{
				buf = Arrays.copyOf(buf, rqrdLen);
				txn.addSegment(type, buf, false);
			}

			seg.variableDataLength.setLong(txn, vlen + addLen);

			int i = seg.getLength() + vlen;
			buf[i++] = (byte) value.ordinal();
			ByteOrder.NETWORK.encode(longVal, buf, i,4);
		}
		@Override
		public int decodeTrim(StringBuilder sb, byte[] buf, int offset)
		{
			if (offset < 0 || offset > buf.length - 4)
			{
				throw new IllegalArgumentException("int value out of range");
			}
			// The cast makes the four bytes read as a signed int, so a value with the top bit set
			// prints as negative.
			sb.append( (int) ByteOrder.NETWORK.decodeLong(buf, offset,4));
			return 4;
		}
	}
	;
	/**
	 * Returns the number of bytes consumed after the key byte. DynamicField rejects zero, or a
	 * count that passes the end of the variable data.
	 */
	public abstract int decodeTrim(StringBuilder sb, byte[] buf, int offset);

	/**
	 * Default versions reject the unsupported kind of value: TEXT overrides only the text append,
	 * and LONG and INT override only the numeric one.
	 */
	void append(DynamicFieldValue value, CharSequence text, Transaction txn)
	{
		throw new UnsupportedOperationException();
	}
	void append(DynamicFieldValue value, long longVal, Transaction txn)
	{
		throw new UnsupportedOperationException();
	}
}
