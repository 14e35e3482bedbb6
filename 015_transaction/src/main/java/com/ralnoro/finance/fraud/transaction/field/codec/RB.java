/*
 * Stores a double in an 8-byte binary field whose representation is chosen by the Encoding: both
 * three-argument methods hand this codec's offset to encoding.binaryFieldCodec.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

public final class RB extends BinaryFieldCodec
{
    RB (int offset,
        int w,
        int d)
    {
        super (offset, w, d);
        // Only w=8 and d=0 are expected, and this is checked only under assertions.
        assert w == 8 && d == 0;
    }


    @Override
    public double decodeDouble (byte[] buf,
                                Encoding encoding,
                                TransactionContext ctx)
    {
        // The Encoding's codec is called through its explicit-offset form, with this field's
        // offset.
        return encoding.binaryFieldCodec.decodeDouble (buf, offset, encoding, ctx);
    }


    @Override
    public double decodeDouble (byte[] buf,
                                int offset,
                                Encoding encoding,
                                TransactionContext ctx)
    {
        // The explicit-offset forms always throw; callers must use the variants that rely on the
        // field's own offset.
        throw unsupported (buf);
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              Encoding encoding,
                              final TransactionContext ctx)
    {
        encoding.binaryFieldCodec.encodeDouble (value, buf, offset, encoding, ctx);
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              TransactionContext ctx)
    {
        throw unsupported (buf);
    }


}
