/*
 * Base class for binary integer fields that are read big-endian over w bytes, with no decimal
 * places.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

public class S370 extends BinaryFieldCodec
{
    protected S370 (int offset,
                    int w,
                    int d)
    {
        super (offset, w, d);
        // d must be 0, but only assertions check it; with d=0 the scaling loop in S370FIB runs
        // zero times.
        assert d == 0;
    }


    @Override
    public double decodeDouble (byte[] buf,
                                int offset,
                                Encoding encoding,
                                TransactionContext ctx)
    {
        // The decoded long widens to a double, so magnitudes above 2^53 lose precision.
        return ByteOrder.BIG_ENDIAN.decodeLong (buf, offset, w);
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              TransactionContext ctx)
    {
        if (Double.isNaN (value))
        {
            // NaN is written as 0, and the cast truncates toward zero.
            value = 0;
        }
        ByteOrder.BIG_ENDIAN.encode ((long) value, buf, offset, w);
        throw new UnsupportedOperationException ();
    }


}
