/*
 * Reads and writes a signed big-endian two's-complement integer of w bytes at an offset, with no
 * decimal places. Text, double and time conversions all go through decodeLong and encodeLong, and
 * time is stored as microseconds from 1960-01-01.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Arrays;

public class S370FIB extends S370
{
	S370FIB(int w, int d)
	{
		super(FieldCodec.Type.Numeric, w, d);
		assert d==0;
	}

	@Override
	public void decodeTrim(StringBuilder sb, int offset, byte[] buf, Encoding encoding)
	{
		sb.append(decodeLong(offset, buf, encoding));
	}

	@Override
	public long decodeMilliTime(int offset, byte[] buf, Encoding encoding)
	{
		long x = decodeLong(offset, buf, encoding);
		// Dividing by 1000 turns stored microseconds into milliseconds since 1960, and subtracting
		// the offset moves the origin to 1970.
		return x/1000-Utils.MILLIS_1960_TO_1970;
	}

	@Override
	public void encodeMilliTime(long milliTime, int offset, byte[] buf, Encoding encoding)
	{
		long millis = milliTime+Utils.MILLIS_1960_TO_1970;
		encodeLong(millis*1000, offset, buf, encoding);
	}

	@Override
	public long decodeLong(int offset, byte[] buf, Encoding encoding)
	{
		boolean isNegative = (buf[offset]&0x80)!=0;
		long value = 0;
		int endIndex = offset+w;
		for(int index = offset; index<endIndex; ++index)
		{
			value<<=8;
			byte curByte = buf[index];
			// A negative value is read as its one's complement and fixed after the loop; for w=2,
			// bytes FF FE invert to 00 01, giving 1, then adding 1 and negating give -2.
			if (isNegative) curByte = (byte) ~curByte;
			value += curByte & 0xff;
		}
		if (isNegative)
		{
			value += 1;
			value = -value;
		}
		return value;
	}

	@Override
	public void encodeLong(long longVal, int offset, byte[] buf, Encoding encoding)
	{
		// Fills from the last byte backwards, so bits above 8*w are dropped.
		for(int i=offset+w; (i--)>offset;)
		{
			buf[i] = (byte)(longVal&0xff);
			longVal>>=8;
		}
	}

	@Override
	public double decodeDouble(int offset, byte[] buf, Encoding encoding)
	{
		long v = decodeLong(offset, buf, encoding);
		assert (double)v==v : v;
		return v;
	}

	@Override
	public void encodeDouble(double value, int offset, byte[] buf, Encoding encoding)
	{
		// NaN is stored as zero.
		long longVal = Double.isNaN(value) ? 0 : Math.round(value);
		encodeLong(longVal, offset, buf, encoding);
	}

	@Override
	public void initialize(int offset, byte[] buf, Encoding encoding)
	{
		Arrays.fill(buf, offset, offset+w, (byte)0);
	}

	@Override
	public boolean isValid(int offset, byte[] buf, Encoding encoding, ValidationContext ctx)
	{
		return isMissing(offset, buf, encoding) || isValidLong(offset, buf, encoding, ctx);
	}
}
