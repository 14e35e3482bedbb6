/*
 * Reads and writes signed integers as w-byte binary fields in network byte order. The field has no
 * missing value: initialize zeros it and isMissing always returns false. The integer, text and
 * double views all come from the same long decoded by ByteOrder.NETWORK.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class L extends BinaryFieldCodec
{
    L (int offset,
       int w,
       int d)
    {
        // Decimals are ignored and 0 is always passed up; only the assertion checks that d was 0.
        super (offset, w, 0);
        assert d == 0;
    }


    @Override
    public boolean isMissing (byte[] buf,
                              Encoding encoding)
    {
        return false;
    }


    @Override
    public int peekInt (InputStream istream,
                        Encoding encoding,
                        TransactionContext ctx)
        throws IOException
    {
        // The cast keeps only the low 32 bits of the decoded long.
        return (int) ByteOrder.NETWORK.decodeLong (istream, offset, w);
    }


    @Override
    public void decodeTrim (StringBuilder sb,
                            byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        // The text form is the plain decimal long, so there are no blanks to trim.
        sb.append (decodeLong (buf, encoding, ctx));
    }


    @Override
    public void initialize(byte[] buf, Encoding encoding)
    {
        Arrays.fill (buf, offset, offset + w, (byte) 0);
    }


    @Override
    public long decodeLong (byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        return ByteOrder.NETWORK.decodeLong (buf, offset, w);
    }
    
    @Override
    public int decodeInt (byte[] buf,
                          Encoding encoding,
                          TransactionContext ctx)
    {
        long rv = decodeLong (buf, encoding, ctx);
        // This is checked only with assertions enabled; otherwise a value outside the int range is
        // narrowed to its low 32 bits.
        assert (int) rv == rv;
        return (int) rv;
    }


    @Override
    public void encodeLong (long value,
                            byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        ByteOrder.NETWORK.encode (value, buf, offset, w);
    }


    @Override
    public boolean isValid (byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        return isValidLong (buf, encoding, ctx);
    }


    @Override
    public double decodeDouble (byte[] buf,
                                int offset,
                                Encoding encoding,
                                TransactionContext ctx)
    {
        // Uses the offset argument, not this codec's own offset field, with the width w.
        long rv = ByteOrder.NETWORK.decodeLong (buf, offset, w);
        assert (double) rv == rv;
        return (double) rv;
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              TransactionContext ctx)
    {
        // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2 before encoding.
        long v = Math.round (value);
        ByteOrder.NETWORK.encode (v, buf, offset, w);
    }


}
