/*
 * Stores numbers as right-justified text in a w-byte field, using the byte values an Encoding
 * gives for space, dash, dot and digits. With d decimals the layout is the integer part, a dot
 * byte, then exactly d fraction digits, and pow (10^d) converts between a double and its scaled
 * integer. All encoders build on encodeLong0 and encodeLong00. peekInt reads an unsigned integer
 * straight from a stream without consuming it, and millisecond times are stored as seconds.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class NumericTextFieldCodec extends CharacterFieldCodec
{
    final protected int  d;
    final protected long pow;


    protected NumericTextFieldCodec (int offset,
                                     int w,
                                     int d)
    {
        super (offset, w, false, false);
        this.d = d;
        // 10^d as a long; for d=2 this is 100, which scales 12.34 to 1234.
        this.pow = (long) Math.pow (10, d);
    }


    @Override
    public final int d ()
    {
        return this.d;
    }    

    
    @Override
    public int decodeInt (final byte[] buf,
                          Encoding encoding,
                          TransactionContext ctx)
    {
        long rv = decodeLong (buf, encoding, ctx);
        assert (int) rv == rv;
        return (int) rv;
    }


    @Override
    public final long decodeMilliTime (final byte[] buf,
                                       Encoding encoding,
                                       TransactionContext ctx)
    {
        double secs = decodeDouble (buf, encoding, ctx);
        // Seconds become rounded milliseconds, then a fixed 315619200000 ms is subtracted;
        // encodeMilliTime adds the same amount back.
        return Math.round (secs * 1000.0) - 315619200000L;
    }


    @Override
    public void encodeDouble (final double value,
                              byte[] buf,
                              Encoding encoding,
                              final TransactionContext ctx)
    {
        if (Double.isNaN (value))
        {
            // Even if d == 0, dot byte is always written to disk
            int e = offset + w - 1;
            Arrays.fill (buf, offset, e, encoding.space);
            buf[e] = encoding.dot;
        }
        else
        {
            if (d == 0)
            {
                encodeLong0 (Math.round (value), buf, offset, encoding, w);
            }
            else
            {
                // Layout is integer part, dot, then d fraction digits. With w=8, d=2 and value
                // 12.345: val=1235, "   12" fills 5 bytes, then '.', then "35"; 12.05 ends in "05".
                int leftOfDotLen = w - d - 1;
                long val = Math.round (value * pow);
                encodeLong0 (val / pow, buf, offset, encoding, leftOfDotLen);
                // Integer division truncates toward zero, so -0.25 with w=6 and d=2 gives val=-25
                // and val/pow=0, which loses the sign. The integer part is then rewritten as a
                // dash, a space and "0", giving "- 0.25".
                if (val < 0 && val / pow == 0)
                {
                    buf[offset] = (byte) (encoding.dash);
                    encodeLong00 (0, buf, offset + 1, encoding, leftOfDotLen - 1);
                }
                int x = offset + leftOfDotLen;
                buf[x] = encoding.dot;
                // The fraction is the absolute remainder; the bytes before the first digit written
                // are filled with zero bytes rather than spaces.
                Arrays.fill (buf, x + 1, encodeDecimalDigitsRightJustified (Math.abs (val % pow), buf, x + 1, d, encoding), encoding.zero);
            }
        }
    }


    @Override
    public final void encodeLong (final long value,
                                  final byte[] buf,
                                  Encoding encoding,
                                  TransactionContext ctx)
    {
        if (this.d == 0)
        {
            encodeLong0 (value, buf, offset, encoding, w);
        }
        else
        {
            // The value fills the integer part unscaled and the fraction is all zeros, so 42 with
            // w=8 and d=2 becomes "   42.00".
            int leftOfDotLen = w - d - 1;
            encodeLong0 (value, buf, offset, encoding, leftOfDotLen);
            buf[offset + leftOfDotLen] = encoding.dot;
            Arrays.fill (buf, offset + leftOfDotLen + 1, offset + w, encoding.zero);
        }
    }


    /**
     * Writes a signed value right-justified in w bytes. A negative puts the dash in the first
     * byte, ahead of any padding, and its magnitude in the remaining w-1 bytes, so -42 in 5 bytes
     * becomes "-  42".
     */
    private void encodeLong0 (long value,
                              byte[] buf,
                              int offset,
                              Encoding encoding,
                              int w)
    {
        if (value >= 0)
        {
            encodeLong00 (value, buf, offset, encoding, w);
        }
        else
        {
            buf[offset] = (byte) (encoding.dash);
            encodeLong00 (-value, buf, offset + 1, encoding, w - 1);
        }
    }


    private void encodeLong00 (long value,
                               byte[] buf,
                               int offset,
                               Encoding encoding,
                               int w)
    {
        int x = encodeDecimalDigitsRightJustified (value, buf, offset, w, encoding);
        // Pads the bytes left of the digits with fillByteFor, which subclasses can override.
        Arrays.fill (buf, offset, x, fillByteFor (encoding));
    }


    protected byte fillByteFor (Encoding encoding)
    {
        return (byte) (encoding.space);
    }


    @Override
    public int peekInt (InputStream istream,
                        Encoding encoding,
                        TransactionContext ctx)
        throws IOException
    {
        // The read limit covers both the skipped bytes and the field bytes, so the reset in
        // finally can rewind the stream to where it started.
        istream.mark (offset + w);
        try
        {
            InputStreamUtils.skip (istream, offset);
            int space = encoding.space & 0xFF;
            int i = w;
            int b;
            // An all-blank field reads as 0.
            while ((b = istream.read ()) == space)
            {
                if ((--i) <= 0)
                    return 0;
            }
            final int zero = encoding.zero & 0xFF;
            final int nine = zero + 9;
            char[] decoder = encoding.decoder;
            int rv = 0;
            // Trace for w=5 and the bytes "  42 ": the two spaces leave i=3, the digits give rv=4
            // and then 42 with i=1, and the trailing space returns 42 once i reaches 0. Any other
            // byte, including a dash or a dot, throws with the decoded character, and once a blank
            // follows the digits every remaining byte must be blank.
            while (true)
            {
                if (b < zero || b > nine)
                {
                    if (b == space)
                    {
                        // Eat trailing blanks
                        while ((--i) > 0)
                        {
                            b = istream.read ();
                            if (b != space)
                            {
                                throw new NumberFormatException (this, decoder[b] + "");
                            }
                        }
                        return rv;
                    }
                    throw new NumberFormatException (this, decoder[b] + "");
                }
                rv *= 10;
                rv += (b - zero);
                if ((--i) <= 0)
                    return rv;
                b = istream.read ();
            }
        }
        finally
        {
            istream.reset ();
        }
    }


    @Override
    public final void encodeMilliTime (long milliTime,
                                       byte[] buf,
                                       Encoding encoding,
                                       TransactionContext ctx)
    {
        double d = (milliTime + 315619200000L) / 1000.0;
        encodeDouble (d, buf, encoding, ctx);
    }


    @Override
    public void encodeText (CharSequence sb,
                            byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        // Blank-or-dot text initializes the field; anything else goes through Double.parseDouble,
        // whose NumberFormatException is not caught here.
        if (Decode.isBlanksOrDot (sb))
        {
            initialize (buf, encoding);
        }
        else
        {
            double d = Double.parseDouble (sb.toString ());
            encodeDouble (d, buf, encoding, ctx);
        }
    }


    @Override
    public boolean isValid (byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        if (isMissing(buf, encoding))
        {
            return true;
        }
        // A missing field counts as valid; otherwise d chooses between the integer check and the
        // decimal check.
        return this.d == 0 ? isValidLong (buf, encoding, ctx) : isValidDouble (buf, encoding, ctx);
    }


    @Override
    public boolean equals (final byte[] a,
                           final byte[] b,
                           Encoding encoding,
                           TransactionContext ctx)
    {
        // Compares only this field's bytes; differing fields still count as equal when both are
        // missing, so two different missing encodings match.
        for (int i = offset, e = offset + w; i < e; ++i)
        {
            if (a[i] != b[i])
            {
                return (isMissing (a, encoding) && isMissing (b, encoding));
            }
        }
        return true;
    }


}
