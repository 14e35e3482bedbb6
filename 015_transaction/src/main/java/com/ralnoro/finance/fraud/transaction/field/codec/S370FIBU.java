/*
 * Handles unsigned big-endian integers of w bytes, with w at most 8. Decoding to a double adds
 * 2^64 when an 8-byte value wraps negative in a signed long. Encoding splits values at or above
 * 2^63 into a high part and a low byte, since such values cannot be cast to long directly. Zero,
 * NaN and values that are too large are stored as all zero bytes.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.Arrays;

public final class S370FIBU extends S370
{
    /**
     * 2^63, the first value a signed long cannot hold.
     */
    private static final double MAX_VALUE_SIGNED_LONG  = 9223372036854775808.0D;
    /**
     * 2^64 - 1 cannot be represented as a double and rounds to 2^64.
     */
    private static final double MAX_VALUE_UNSIGNED_LONG = Math.pow( 2.0, 64.0 ) - 1;


    S370FIBU (int offset,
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
        long value = 0;
        for (int i = 0; i < w; i++)
        {
            value = (value << 8) | (buf[i + offset] & 0xFF);
        }
        // With w=8 and the top bit set, the long is negative; adding 2^64 restores the unsigned
        // value, so eight FF bytes decode to about 1.8446744073709552E19.
        return value < 0 ? value + 2 * MAX_VALUE_SIGNED_LONG : value;
    }


    @Override
    public long decodeLong (byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
        // Unlike decodeDouble, this makes no correction, so an 8-byte value with the top bit set
        // comes back as a negative long.
        long value = 0;
        for (int i = 0; i < w; i++)
        {
            value *= 256;
            value += (buf[i + offset] & 0xFF);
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
    	if( value == 0.0 || Double.isNaN( value ) )
    	{
            Arrays.fill( buf, offset, offset + w, (byte) 0 );
            return;
    	}

    	boolean isNegative = (value < 0 ? true : false);
    	// A negative is stored by its magnitude, so -2.4 is written the same as 2.4.
    	double x = ( isNegative ? -value : value );

        // Since IBU formats are unsigned, rounding is always upward.
        x = x + .5;
        for (int i = 0; i < d; ++i)
        {
        	// Shift to the left.
        	x *= 10.0;
        }

        // Anything at or above 2^64 after scaling is stored as zero bytes, not as a wrapped value.
        if( x >= MAX_VALUE_UNSIGNED_LONG )
        {
            // We will not store it in buffer since the value is too large.
            Arrays.fill( buf, offset, offset + w, (byte) 0 );
            return;
        }

        // The w-byte big-endian result is built in the last w bytes of bufferTemp.
        byte[] bufferTemp = new byte[ 8 ];
        // A long cast of a value at or above 2^63 would saturate, so the value is divided by 256
        // first. For x = 2^63 the high part 2^55 fills the bytes 00 80 00 … 00, which the shift
        // below moves to 80 00 … 00 before the low byte is set.
        if( x >= MAX_VALUE_SIGNED_LONG )
        {
            long longValue;

        	// High order.
        	longValue = (long)(x / 256.0);

            int p = 8;
            for (int i = 0; i < w; ++i)
            {
                --p;
                bufferTemp[ p ] = (byte) (longValue & 0xFF);
                longValue >>>= 8;
            }

            // Move the high-order bytes up by one byte position, making room for the low-order byte.
            for (int i = 0; i < w - 1; ++i)
            {
            	bufferTemp[ 8 - w + i ] = bufferTemp[ 8 - w + i + 1 ];
            }

        	// Low order.
            longValue = (long)(x - ((long)(x / 256.0)) * 256); 

            // Add the lowest order byte.
        	bufferTemp[ 7 ] = (byte) (longValue & 0xFF);
        }
        else
        {
			// The value fits a signed long, and the cast truncates the half-added value, so 2.4
			// with d=0 becomes 2 and w=2 writes 00 02.
			long longValue = (long)x;
	
            int p = 8;
            for (int i = 0; i < w; ++i)
            {
                --p;
                bufferTemp[ p ] = (byte) (longValue & 0xFF);
                longValue >>>= 8;
            }
        }

        if( w == 8 )
        {
        	System.arraycopy( bufferTemp, 0, buf, offset, w );
        }

        System.arraycopy( bufferTemp, 8 - w, buf, offset, w );
    }


    @Override
    public void encodeLong (long value,
                            byte[] buf,
                            Encoding encoding,
                            TransactionContext ctx)
    {
    	if( value == 0 )
    	{
            Arrays.fill( buf, offset, offset + w, (byte) 0 );
            return;
        }

    	if( value < 0 )
    	{
    		// When converted to unsigned long, negatives become huge nnnnnnnnn
    		value = -value;
    	}

        // Scaling is not done (does not make sense).

        throw new UnsupportedOperationException( "impl me" );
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
        return isMissing (buf, encoding) || isValidLong (buf, encoding, ctx);
    }
}
