/*
 * Formats and parses fixed-width time-of-day text, HH:mm:ss in 8 bytes or HH:mm:ss.SS in 11, with
 * digit, colon and dot bytes taken from the Encoding. get picks TIME8_0 or TIME11_2 from the width
 * and decimal count. decodeMilliTime goes through decodeHMS or decodeHMSs and yields milliseconds
 * since midnight, and encodeMilliTime goes through encode8. encodeText checks the text position by
 * position before copying it into the buffer.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.concurrent.TimeUnit;

public abstract class TIME extends TimeFieldCodec {

    private static long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis(1);
    private static long MILLIS_PER_MIN = TimeUnit.MINUTES.toMillis(1);
    static long MILLIS_PER_SEC = TimeUnit.SECONDS.toMillis(1);
    /**
     * These are applied Horner-style as each part closes. For 12:34:56 the total grows to 12*60 =
     * 720, then (720+34)*60 = 45240, then (45240+56)*1 = 45296 seconds, which becomes 45296000 ms.
     */
    private static int[] multipliers = {60, 60, 1};

    /**
     * Digits after the decimal point: 0 for TIME8_0, 2 for TIME11_2.
     */
    protected final int d;

    /**
     * Encode 8 characters of time HH:mm:ss (note separators are taken from encoding)
     * @param milliTime The time in millis
     * @param buf The buffer
     * @param offset The offset into the buffer
     * @param encoding The encoding
     * @return The remainder of milliTime after removing the hours and minutes
     */
    static long encode8(long milliTime, byte[] buf, int offset, Encoding encoding) {
        // The value must lie within one day, 0 to 86399999 ms, or the hour assertion fails. For
        // 45296780 the bytes read 12:34:56 and 56780 is returned.
        int h = (int) (milliTime / MILLIS_PER_HOUR);
        long remainder = milliTime % MILLIS_PER_HOUR;
        int m = (int) (remainder / MILLIS_PER_MIN);
        remainder = remainder % MILLIS_PER_MIN;
        int s = (int) (remainder / MILLIS_PER_SEC);
        int zero = encoding.zero & 0xFF;
        assert h >= 0 && h < 24 : "hours=" + h;
        encodeTwoDecimalDigits(h, buf, offset, zero);
        assert m >= 0 && m < 60 : "minutes=" + m;
        encodeTwoDecimalDigits(m, buf, offset + 3, zero);
        assert s >= 0 && s < 60 : "seconds=" + s;
        encodeTwoDecimalDigits(s, buf, offset + 6, zero);
        byte colon = encoding.colon;
        buf[offset + 2] = colon;
        buf[offset + 5] = colon;
        return remainder;
    }

    protected static void encodeTwoDecimalDigits(int val, byte[] buf, int offset, int zero) {
        int d1 = val / 10;
        int d2 = val % 10;
        buf[offset] = (byte)(zero + d1);
        buf[offset + 1] = (byte)(zero + d2);
    }

    /**
     * Only TIME8.0 and TIME11.2 are supported; the exception text names the requested combination.
     */
    static TIME get(int offset, int w, int d) {
        if (w == 8 && d == 0) {
            return new TIME8_0(offset);
        } else if (w == 11 && d == 2) {
            return new TIME11_2(offset);
        } else {
            throw new FieldCodecException("Unsupported w,d combination: TIME" + w + "." + d);
        }
    }

    TIME(int offset, int w, int d, String formatString) {
        super(offset, formatString, w, false, true);
        this.d = d;
    }

    @Override
    public final int d() {
        return d;
    }

    /**
     * Accepts colon or dot as a separator and treats the first part as hours, so fewer parts fill
     * from the left: 12:34 gives 12:34:00 and 12 gives 12:00:00. Leading white space is skipped
     * and all-white input is an error. A third separator makes the lookup after the last part
     * overflow, which is reported as a number-format error, so fractional seconds are rejected
     * here.
     */
    long decodeHMS(byte[] buf, int offset, int w, Encoding encoding) {
        int zero = encoding.zero;

        int hms = 0;
        long rv = 0;
        int val = 0;
        int e = offset + w;
        int i = Decode.firstNonWhite(buf, encoding, offset, e);
        if (i == e) {
            throw numberFormat(buf, encoding, i);
        }
        for (; i < e; i++) {
            int b = buf[i];
            final int digit = (b - zero);
            if (digit >= 0 && digit <= 9) {
                val *= 10;
                val += digit;
            }
            else if (b == encoding.colon || b == encoding.dot) {
                try {
                    rv = (rv + val) * multipliers[hms++];
                    val = 0;
                }
                catch (ArrayIndexOutOfBoundsException x) {
                    throw numberFormat(buf, encoding, i);
                }
            }
            else if (Decode.firstNonWhite(buf, encoding, i, e) == e) {
                break;
            }
            else {
                throw numberFormat(buf, encoding, i);
            }
        }
        try {
            rv = (rv + val) * multipliers[hms++];
        }
        catch (ArrayIndexOutOfBoundsException x) {
            throw numberFormat(buf, encoding, i);
        }
        // Multiplies out any parts not given; hms stops one short of the end because the last
        // multiplier is 1.
        e = multipliers.length - 1;
        while (hms < e) {
            rv *= multipliers[hms++];
        }

        rv = rv * 1000l; // millis
        return rv;
    }

    /**
     * Handles parts the same way as decodeHMS, except that only colon separates parts and a dot
     * ends the whole seconds and starts a decimal fraction of a second.
     */
    long decodeHMSs(byte[] buf, int offset, int w, Encoding encoding) {
        int zero = encoding.zero;

        int hms = 0;
        long rv = 0;
        int val = 0;
        int e = offset + w;
        int i = Decode.firstNonWhite(buf, encoding, offset, e);
        if (i == e) {
            throw numberFormat(buf, encoding, i);
        }
        for (; i < e; i++) {
            int b = buf[i];
            final int digit = (b - zero);
            if (digit >= 0 && digit <= 9) {
                val *= 10;
                val += digit;
            }
            else if (b == encoding.colon) {
                try {
                    rv = (rv + val) * multipliers[hms++];
                    val = 0;
                }
                catch (ArrayIndexOutOfBoundsException x) {
                    throw numberFormat(buf, encoding, i);
                }
            }
            else if (b == encoding.dot) {
                // Closes the current part and scales it all the way to seconds, so the fraction
                // always belongs to seconds: 12.5 gives 43200 s plus 500 ms.
                rv = (rv + val) * multipliers[hms++];
                while (hms < multipliers.length) {
                    rv *= multipliers[hms++];
                }
                long div = 1;
                val = 0;
                for (; ; ) {
                    i++;
                    if (i < e) {
                        b = buf[i];
                        final int dig2 = b - zero;
                        if (dig2 >= 0 && dig2 <= 9) {
                            val *= 10;
                            val += dig2;
                            div *= 10;
                        }
                        else if (Decode.firstNonWhite(buf, encoding, i, e) == e) {
                            break;
                        }
                        else {
                            throw numberFormat(buf, encoding, i);
                        }
                    }
                    else {
                        break;
                    }
                }

                final long decodedMillis = 1000l * rv;
                // For 12:34:56.78, rv is 45296, val is 78 and div is 100, giving 45296000 + 780
                // ms.
                rv = decodedMillis + (val * 1000) / div;

                return rv;
            }
            else if (Decode.firstNonWhite(buf, encoding, i, e) == e) {
                break;
            }
            else {
                throw numberFormat(buf, encoding, i);
            }
        }
        rv = (rv + val) * multipliers[hms++];
        while (hms < multipliers.length) {
            rv *= multipliers[hms++];
        }
        rv = rv * 1000l; // millis
        return rv;
    }

    @Override
    public final String getCodecName() {
        return "TIME";
    }

    void validateCharAt(CharSequence text, int i, int ch) {
        final char c = text.charAt(i);
        if (c != ch) throw new NumberFormatException(this, text, i);
    }

    void validateTwoCharRangeAt(CharSequence text, int i, int max) {
        // Reads the two characters as decimal digits relative to '0' and rejects a value above
        // max, reporting position i.
        int val = (text.charAt(i) - '0') * 10 + (text.charAt(i + 1) - '0');
        if (val > max) throw new NumberFormatException(this, text, i);
    }

    static class TIME11_2 extends TIME {

        TIME11_2(int offset) {
            super(offset, 11, 2, "HH:mm:ss.SS");
        }

        @Override
        public long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
            return decodeHMSs(buf, offset, w, encoding);
        }

        @Override
        public void encodeMilliTime(long milliTime, byte[] buf, Encoding encoding, TransactionContext ctx) {
            long millis = encode8(milliTime, buf, offset, encoding);
            // Keeps the milliseconds within the second, and dividing by 10 truncates them to
            // hundredths: 789 ms is written as .78.
            millis = millis % MILLIS_PER_SEC;
            buf[offset + 8] = encoding.dot;
            encodeTwoDecimalDigits((int)(millis/10), buf, offset + 9, (int)(encoding.zero & 0xff));
        }

        @Override
        public void encodeText(CharSequence text, byte[] buf, Encoding encoding, TransactionContext ctx) {
            if (Decode.isBlanksOrDot(text)) {
                initialize(buf, encoding);
                return;
            }
            int textLen = text.length();
            // Both the short HH:mm:ss form and the full HH:mm:ss.SS form are accepted.
            if (!(textLen == 8 || textLen == 11)) {
                throw new NumberFormatException(this, text);
            }
            validateTwoCharRangeAt(text, 0, 23);
            validateCharAt(text, 2, ':');
            validateTwoCharRangeAt(text, 3, 59);
            validateCharAt(text, 5, ':');
            validateTwoCharRangeAt(text, 6, 59);
            if (textLen == 11) {
                validateCharAt(text, 8, '.');
                validateTwoCharRangeAt(text, 9, 99);
                encoding.encode(text, textLen, buf, offset);
            } else {
                // Short text is copied as is and completed with a dot and two zero digits, so
                // 12:34:56 is stored as 12:34:56.00.
                encoding.encode(text, textLen, buf, offset);
                buf[offset + 8] = encoding.dot;
                buf[offset + 9] = encoding.zero;
                buf[offset + 10] = encoding.zero;
            }
        }


    }

    static class TIME8_0 extends TIME {

        TIME8_0(int offset) {
            super(offset, 8, 0, "HH:mm:ss");
        }

        @Override
        public long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
            return decodeHMS(buf, offset, w, encoding);
        }

        @Override
        public void encodeMilliTime(long milliTime, byte[] buf, Encoding encoding, TransactionContext ctx) {
            encode8(milliTime, buf, offset, encoding);
        }

        @Override
        public void encodeText(CharSequence text, byte[] buf, Encoding encoding, TransactionContext ctx) {
            if (Decode.isBlanksOrDot(text)) {
                initialize(buf, encoding);
                return;
            }
            int textLen = text.length();
            // Unlike TIME11_2, only the exact 8-character form is accepted.
            if (textLen != w) {
                throw new NumberFormatException(this, text);
            }
            validateTwoCharRangeAt(text, 0, 23);
            validateCharAt(text, 2, ':');
            validateTwoCharRangeAt(text, 3, 59);
            validateCharAt(text, 5, ':');
            validateTwoCharRangeAt(text, 6, 59);
            encoding.encode(text, w, buf, offset);

        }

    }
}
