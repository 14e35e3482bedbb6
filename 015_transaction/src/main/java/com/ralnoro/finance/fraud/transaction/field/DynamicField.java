/*
 * Renders a segment's variable data area, starting at this field's offset and sized by the
 * segment's variableDataLength field, as comma-separated key=value text. Each entry is a key byte
 * followed by a value its type decodes, and isValid reports whether that decode succeeds.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class DynamicField extends Field
{
	static final Logger logger = Logger.getLogger(DynamicField.class);

	public DynamicField(SegmentType segmentType, String name, int offset)
	{
		super(name, segmentType, offset);
	}
	public void initialize(byte[] buf, Encoding encoding, TransactionContext ctx)
	{
		// fills the variable data area with 0xFF, only when assertions are enabled
		assert fillVariableData(buf);
	}
	private boolean fillVariableData(byte[] buf)
	{
		// Returning true keeps the assert from ever failing.
		Arrays.fill(buf,this.offset,buf.length, (byte)(int)0xFF);
		return true;
	}
	public void decodeTrim(Transaction txn, StringBuilder sb)
	{
		byte[] buf = txn.getSegment(segmentType);
		Field f = txn.getApi().getSegment(segmentType).variableDataLength;
		int vlen = (int)f.getLong(txn);
		// Written as a subtraction so offset plus vlen cannot overflow.
		if (vlen < 0 || this.offset > buf.length || vlen > buf.length - this.offset)
		{
			throw new IllegalArgumentException("variable data length out of range: " + vlen);
		}
		for (int i = this.offset, e = i+vlen; i < e;)
		{
			if (i != this.offset)
			{
				sb.append(',');
			}
			int keyIndex = buf[i++] & 0xFF;
			if (keyIndex >= DynamicFieldValue.values.length)
			{
				throw new IllegalArgumentException("unknown dynamic field value: " + keyIndex);
			}
			DynamicFieldValue key = DynamicFieldValue.values[keyIndex];
			sb.append(key);
			sb.append('=');
			// The type returns the bytes it used; a TEXT value "AB" returns 2 length bytes plus 2
			// characters, so i moves 4 past the key.
			int used = key.valueType.decodeTrim(sb, buf, i);
			if (used <= 0 || used > e - i)
			{
				throw new IllegalArgumentException("dynamic field value exceeds variable data");
			}
			i += used;
		}
	}
	public boolean isValid(Transaction txn, TransactionContext ctx)
	{
		try
		{
			// Any Throwable counts as invalid.
			this.decodeTrim(txn, txn.context.getStringBuilder());
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
}
