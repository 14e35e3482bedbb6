/*
 * Converts doubles to and from an 8-byte base-16 floating point layout. The first byte holds a
 * sign bit and a 7-bit exponent biased by 64, and the other seven hold a 56-bit fraction below the
 * radix point. decodeDouble multiplies that fraction by 16 to the power of the exponent.
 * encodeDouble takes the IEEE 754 bits, moves the binary exponent to a multiple of four, and packs
 * exponent and fraction. Zero is written as all-zero bytes, while NaN, infinities and magnitudes
 * outside the bounds checked by outOfRange get the MISSING_RESULT pattern.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.Arrays;

public final class S370FRB extends S370 {

    private static final double POSTIVE_BIG = 7.2370056E75;
    private static final double POSITIVE_SMALL = 5.398E-79;
    private static final byte[] NEGATIVE_MACBIG = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] POSITIVE_MACBIG = new byte[]{(byte) 0x7F, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The sign bit is set and the exponent and fraction are zero, so decodeDouble reads this
     * pattern as Missing.doubleValue: any head byte other than 0x00 with a zero fraction decodes
     * that way.
     */
    private static final byte[] MISSING_RESULT = new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] NEGATIVE_MACSMALL = new byte[]{(byte) 0x80, 0x10, 0, 0, 0, 0, 0, 0};
    private static final byte[] POSTIVE_MACSMALL = new byte[]{0, 0x10, 0, 0, 0, 0, 0, 0};


    public S370FRB() {
        this(0, 8, 0);
    }

    public S370FRB(int offset, int w, int d) {
        super(offset, w, d);
        assert w == 8 : w;
    }

    @Override
    public double decodeDouble(byte[] buf, int offset, Encoding encoding, TransactionContext ctx) {
        byte head = buf[offset];
        // 56-bit fraction, scaled down by 2^56
        double mantissa = ((long)(0xff & buf[1 + offset]) << 48)
                + ((long)(0xFF & buf[2 + offset]) << 40)
                + ((long)(0xff & buf[3 + offset]) << 32)
                + ((long)(0xff & buf[4 + offset]) << 24)
                + ((long)(0xff & buf[5 + offset]) << 16)
                + ((long)(0xff & buf[6 + offset]) << 8)
                + (0xff & buf[7 + offset]);
        // Dividing by 2^56 puts the fraction in [0, 1). For bytes 41 10 00 00 00 00 00 00 the
        // fraction is 1/16, and with exponent 65 - 64 = 1 the value is 1.0.
        mantissa /= ((4.0) * (0x40000000l << 24l));

        boolean neg = head < 0;
        int exp = (head & 0x7F) - 64;
        if (mantissa == 0) {
            return exp == -64 && !neg ? 0.0 : Missing.doubleValue;
        }
        else {
            if (neg) {
                mantissa = -mantissa;
            }
            return mantissa * Math.pow(16, exp);
        }
    }

    private static void nan(byte[] buf, int offset) {
        System.arraycopy(MISSING_RESULT, 0, buf, offset, 8);
    }

    private static boolean outOfRange(double value) {
        final double abs = Math.abs(value);
        return abs > POSTIVE_BIG || abs < POSITIVE_SMALL;
    }

    private static void zero(byte[] buf, int start) {
        Arrays.fill(buf, start, start + 8, (byte) 0);
    }

    @Override public void encodeDouble(double value, byte[] buf, int offset, Encoding encoding, TransactionContext ctx) {
        // Negative zero also compares equal here, so it is written as all-zero bytes and reads
        // back as +0.0.
        if (value == 0) {
            zero(buf, offset);
        }
        else if (Double.isNaN(value) || outOfRange(value)) {
            nan(buf, offset);
        }
        else {
            long bits = Double.doubleToRawLongBits(value);
            // The extra +1 treats the implicit leading 1 as the first fraction bit, so the value
            // is 0.1m in binary times 2^exp.
            long exp = ((bits & 0x7ff0000000000000l) >>> 52) - (long) 1023 + 1;
            long mantissa = bits & 0xfffffffffffffl;
            mantissa |= 1l << 52;
            mantissa <<= 3;

            // Raises exp to the next multiple of four and shifts the fraction right by the same
            // count, dropping the shifted-out bits; exp & 3 also gives the right remainder for
            // negative exponents. For 100.0, exp is 7, so it becomes 8, the fraction shifts by 1,
            // and the result encodes as 42 64 00 00 00 00 00 00.
            long expRoundAmount = 4 - (exp & 3);
            if (expRoundAmount != 4) {
                exp += expRoundAmount;
                mantissa >>>= expRoundAmount;
            }

            // Bits 52-55 hold the leading hex digit; if it is zero, step back one hex digit so the
            // fraction stays normalized.
            if ((mantissa & 0xf0000000000000l) == 0) {
                mantissa <<= 4;
                exp -= 4;
            }

            exp /= 4l;

            if (exp > 63) {
                // too large: clamp to the largest representable magnitude
                if (value > 0) {
                    System.arraycopy(POSITIVE_MACBIG, 0, buf, offset, 8);
                } else {
                    System.arraycopy(NEGATIVE_MACBIG, 0, buf, offset, 8);
                }
                return;
            }

            if (exp < -64) {
                // too small: clamp to the smallest representable magnitude
                if (value > 0) {
                    System.arraycopy(POSTIVE_MACSMALL, 0, buf, offset, 8);
                } else {
                    System.arraycopy(NEGATIVE_MACSMALL, 0, buf, offset, 8);
                }
                return;
            }

            exp += 64l;

            // The earlier shift by 3 put the leading hex digit in bits 52-55, the top of the
            // 56-bit fraction. For 1.0 the exponent is 65 (0x41) and the fraction is 1<<52.
            bits = (exp << 56) | mantissa;
            if (value < 0) {
                bits |= (1l << 63);
            }
            Bytes.putLong(buf, offset, bits, w);
        }
    }

    @Override
    public void initialize(byte[] buffer, Encoding encoding) {
        encodeDouble(Missing.doubleValue, buffer, encoding, null);
    }
}
