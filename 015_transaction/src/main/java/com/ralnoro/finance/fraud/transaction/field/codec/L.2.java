package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Binary integer in network byte order. It is never missing: every bit pattern is a value, and
 * initialize writes zeros.
 */
public final class L extends BinaryFieldCodec {
    L(int w,int d) {
		// d is always stored as 0.
		super(Type.Numeric,w,0);
	    assert d==0;
	}
	public boolean isMissing(int offset, byte[] buf,Encoding e) {
        return false;
    }
    @Override
    public int peekInt(int offset, InputStream istream,Encoding encoding) throws IOException {
        // The decoded long is narrowed to int.
        return (int)ByteOrder.NETWORK.decodeLong(istream, offset, w);
    }
/**
 * Appends the field value to <code>sb</code>, after decoding and trimming.
 * 
 * @param sb     The string buffer to which to append.
 * @param offset A 0-based offset into <code>buf</code>.
 * @param buf    The byte array to decode.
 */

	public void decodeTrim(StringBuilder sb,int offset, byte[] buf,Encoding encoding) {
		sb.append(decodeLong(offset, buf,encoding));
	}
	public void initialize(int offset,byte[] buf,Encoding encoding){
		Arrays.fill(buf, offset, offset+w, (byte)0);
	}
	public long decodeLong(int offset, byte[] buf,Encoding encoding) {
		return ByteOrder.NETWORK.decodeLong(buf, offset, w);
	}
    public void encodeLong(long value, int offset, byte[] buf,Encoding encoding) {
      ByteOrder.NETWORK.encode(value, buf, offset, w);
    }
    public double decodeDouble(int offset,byte[] buf,Encoding encoding) {
    	long rv = decodeLong(offset,buf,encoding);
        assert (double)rv==rv;
    	return (double)rv;
    }
    public void encodeDouble(double value, int offset, byte[] buf,Encoding encoding) {
    	// Rounds to the nearest integer with Math.round, e.g. 2.5 gives 3 and -2.5 gives -2.
    	long v = Math.round(value);
    	encodeLong(v, offset, buf,encoding);
	}
	public boolean isValid(int offset, byte[] buf,Encoding encoding,ValidationContext ctx) {
        return isValidLong(offset,buf,encoding,ctx);
	}
}
