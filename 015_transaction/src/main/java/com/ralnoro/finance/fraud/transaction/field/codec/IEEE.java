/*
 * Encodes doubles as big-endian IEEE 754 bit patterns in a binary field, and writes a fixed 8-byte
 * sentinel pattern for missing and non-representable values.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.ByteOrder;

public class IEEE extends BinaryFieldCodec
{
    public static final ByteOrder ieeeByteOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Built once from a fixed long, so that encodeDouble and initialize copy the same bytes.
     */
    private static final byte[]   IEEE_MISSING_RESULT;


    static
    {
        IEEE_MISSING_RESULT = constructMissing ();
    }


    private static byte[] constructMissing ()
    {
        byte[] rv = new byte[8];
        ieeeByteOrder.encode (-2199023255552L, rv, 0, 8);
        return rv;
    }


    public IEEE ()
    {
        super (0, 8, 0);
    }


    public IEEE (int offset,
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
        // Reads w bytes as a big-endian long and reinterprets its bits, so the field holds raw
        // IEEE bits rather than a scaled integer.
        long bits = ieeeByteOrder.decodeLong (buf, offset, w);
        return Double.longBitsToDouble (bits);
    }


    @Override
    public void encodeDouble (double value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              TransactionContext ctx)
    {
        // NaN, infinities and the extreme finite values are stored as the missing value
        if (Double.isNaN (value) || Double.POSITIVE_INFINITY == value || Double.MAX_VALUE == value
            || Double.NEGATIVE_INFINITY == value || -Double.MAX_VALUE == value)
        {
            // Exactly 8 bytes are written here, whatever w is.
            System.arraycopy (IEEE_MISSING_RESULT, 0, buf, offset, 8);
        }
        else
        {
            ieeeByteOrder.encode (value, buf, offset, w);
        }
    }


    @Override
    public void initialize (byte[] buf,
                            Encoding encoding)
    {
        // Copies w bytes of the 8-byte sentinel, so a w above 8 makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy (IEEE_MISSING_RESULT, 0, buf, offset, w);
    }
}
