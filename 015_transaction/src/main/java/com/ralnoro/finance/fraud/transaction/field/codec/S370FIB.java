/*
 * Reads and writes signed two's-complement big-endian integers of w bytes, and initializes a field
 * to all zero bytes.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.Arrays;

public final class S370FIB extends S370
{
    S370FIB (int offset,
             int w,
             int d)
    {
        super (offset, w, d);
    }


    @Override
    public double decodeDouble (byte[] buf,
                                int offset,
                                Encoding encoding,
                                TransactionContext ctx)
    {
        // The sign comes from the top bit of the first byte. A negative is decoded by inverting
        // each byte, adding 1 and negating, so FF FE with w=2 gives 1, then 2, then -2.
        boolean isNegative = (buf[offset] & 0x80) != 0;
        long value = 0;
        int endIndex = offset + w;
        for (int index = offset; index < endIndex; index++)
        {
            value <<= 8;
            byte curByte = buf[index];
            if (isNegative)
            {
                curByte ^= 0xffffffff;
            }
            value += (curByte & 0xff);
        }

        if (isNegative)
        {
            value += 1;
            value = -value;
        }
        return value;
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              TransactionContext ctx)
    {
        long longVal = Math.round (value);
        for (int i = 0; i < d; ++i)
        {
            longVal *= 10;
        }
        // The low w bytes are written from the last byte backward, and any higher bytes are
        // dropped. The arithmetic shift keeps the sign, so -2 in 2 bytes becomes FF FE.
        int p = offset + w;
        for (int i = 0; i < w; ++i)
        {
            --p;
            buf[p] = (byte) (longVal & 0xFF);
            longVal >>= 8;
        }

    }


    @Override
    public void initialize (byte[] buf,
                            Encoding encoding)
    {
        Arrays.fill (buf, offset, offset + w, (byte) 0);
    }


    @Override
    public boolean isValid (byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        // A field is valid when it is missing or when the shared long check passes.
        return isMissing (buf, encoding) || isValidLong (buf, encoding, ctx);
    }


}
