/*
 * Tests the fixed-width field codecs that FieldCodecs builds from format names such as "$CHAR6."
 * or "F8.2". Every case encodes into and decodes from one 40-byte buffer at the codec's offset, in
 * ASCII or EBCDIC. Each checks the raw bytes as well as the round trip, the missing marker,
 * validity and the exceptions for bad values.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FieldCodecsTest {
    private static final Encoding A = Encoding.ASCII;
    private final TransactionContext ctx = new TransactionContext();
    /**
     * JUnit builds a fresh instance for each test, so every case starts with a zeroed buffer.
     */
    private final byte[] buf = new byte[40];

    private String text(FieldCodec codec, Encoding e) {
        StringBuilder sb = new StringBuilder();
        codec.decodeTrim(sb, buf, e, ctx);
        return sb.toString();
    }

    private String raw(FieldCodec codec) {
        // ISO-8859-1 turns each byte into one char, so this shows exactly the w bytes the codec
        // owns.
        return new String(buf, codec.offset, codec.w, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void formatNamesResolveToCachedCodecsAtTheirOffset() {
        // The width comes from the number in the name and the offset from the first argument.
        // Asking again for the same offset and name yields the identical object.
        FieldCodec c = FieldCodecs.get(4, "$CHAR6.");
        assertTrue(c instanceof CHAR);
        assertEquals(4, c.offset);
        assertEquals(6, c.w);
        assertTrue(c == FieldCodecs.get(4, "$CHAR6."));
        assertEquals(2, FieldCodecs.get(0, "F8.2").d());
        assertTrue(FieldCodecs.get(0, "TIME11.2") instanceof TIME.TIME11_2);
        // An unknown name, a missing name, a missing trailing dot and TIME9.1 are all refused.
        for (String bad : new String[] {"NOPE8.", "8.", "CHAR8", "TIME9.1"}) {
            try {
                FieldCodecs.get(0, bad);
                fail(bad);
            } catch (FieldCodecException expected) {
            }
        }
    }

    @Test
    public void characterFieldsPadTruncateAndTrim() {
        FieldCodec c = FieldCodecs.get(2, "$CHAR5.");
        // initialize writes the missing value, which isMissing recognises until real text is
        // encoded.
        c.initialize(buf, A);
        assertTrue(c.isMissing(buf, A));
        // Short text is padded with blanks to the full width, long text is cut to it, and
        // decodeTrim drops the padding.
        c.encodeText("ab", buf, A, ctx);
        assertEquals("ab   ", raw(c));
        assertEquals("ab", text(c, A));
        c.encodeText("abcdefgh", buf, A, ctx);
        assertEquals("abcde", text(c, A));
        assertFalse(c.isMissing(buf, A));
        try {
            // Character codecs accept no numbers.
            c.encodeLong(1, buf, A, ctx);
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        FieldCodec u = FieldCodecs.get(0, "UTF8X5.");
        u.encodeText("ab\u20ac", buf, A, ctx);          // 2 + 3 bytes
        assertEquals("ab\u20ac", text(u, A));
        u.encodeText("abc\u20ac", buf, A, ctx);         // the euro no longer fits whole
        assertEquals("abc", text(u, A));
    }

    @Test
    public void numericTextKeepsDecimalsAndRefusesGarbage() {
        FieldCodec f = FieldCodecs.get(0, "F8.2");
        // The value is right-aligned in eight columns with two decimals, so 12.345 is stored
        // rounded as "   12.35" and decodes as 12.35.
        f.encodeDouble(12.345, buf, A, ctx);
        assertEquals("   12.35", raw(f));
        assertEquals(12.35, f.decodeDouble(buf, A, ctx), 0);
        f.encodeLong(7, buf, A, ctx);
        assertEquals("    7.00", raw(f));
        assertEquals(7, f.decodeLong(buf, A, ctx));
        // NaN is stored as the missing value, which still counts as valid.
        f.encodeDouble(Double.NaN, buf, A, ctx);
        assertTrue(f.isMissing(buf, A));
        assertTrue(f.isValid(buf, A, ctx));

        FieldCodec z = FieldCodecs.get(0, "Z6.");
        // Z pads with leading zeros to the width, so "42" becomes "000042".
        z.encodeText("42", buf, A, ctx);
        assertEquals("000042", raw(z));
        assertEquals(42, z.decodeLong(buf, A, ctx));
        // A letter among the digits makes the field invalid and decoding throw. Below, 1234567
        // needs seven digits and does not fit in six.
        buf[2] = 'x';
        assertFalse(z.isValid(buf, A, ctx));
        try {
            z.decodeLong(buf, A, ctx);
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            z.encodeLong(1234567, buf, A, ctx);
            fail();
        } catch (NumberFormatException expected) {
        }

        FieldCodec e = FieldCodecs.get(0, "E10.");
        // E10. keeps four significant digits, " 1.235E+03", so 1234.5 comes back as 1235.0.
        e.encodeDouble(1234.5, buf, A, ctx);
        assertEquals(" 1.235E+03", raw(e));
        assertEquals(1235.0, e.decodeDouble(buf, A, ctx), 0);
    }

    @Test
    public void binaryIntegersAreBigEndian() {
        FieldCodec l = FieldCodecs.get(1, "L2.");
        // Big-endian at offset 1: the high byte 0x12 goes to buf[1] and 0x34 to buf[2]. Doubles
        // are rounded, so 2.5 gives 3.
        l.encodeLong(0x1234, buf, A, ctx);
        assertEquals(0x12, buf[1]);
        assertEquals(0x34, buf[2]);
        assertEquals(0x1234, l.decodeLong(buf, A, ctx));
        l.encodeDouble(2.5, buf, A, ctx);
        assertEquals(3.0, l.decodeDouble(buf, A, ctx), 0);
        assertFalse(l.isMissing(buf, A));

        FieldCodec fib = FieldCodecs.get(0, "S370FIB2.");
        // The signed form uses two's complement, so -2 becomes FF FE.
        fib.encodeDouble(-2, buf, A, ctx);
        assertEquals((byte)0xFF, buf[0]);
        assertEquals((byte)0xFE, buf[1]);
        assertEquals(-2, fib.decodeLong(buf, A, ctx));

        FieldCodec fibu = FieldCodecs.get(0, "S370FIBU2.");
        fibu.encodeDouble(65535, buf, A, ctx);
        // The unsigned form holds 65535 in two bytes, and -5 comes back as 5.
        assertEquals(65535, fibu.decodeLong(buf, A, ctx));
        fibu.encodeDouble(-5, buf, A, ctx);
        assertEquals(5, fibu.decodeLong(buf, A, ctx));
    }

    @Test
    public void realBinaryIsIeeeInAsciiAndHexFloatInEbcdic() {
        FieldCodec rb = FieldCodecs.get(8, "RB8.");
        // In ASCII the field holds an IEEE 754 double, so 1.0 begins 3F F0.
        rb.encodeDouble(1.0, buf, A, ctx);
        assertEquals(0x3F, buf[8]);
        assertEquals((byte)0xF0, buf[9]);
        assertEquals(1.0, rb.decodeDouble(buf, A, ctx), 0);

        // In EBCDIC it holds IBM hexadecimal floating point. 1.0 begins 41 10: exponent byte 0x41
        // means 16^1 and fraction 0x10 means 1/16.
        rb.encodeDouble(1.0, buf, Encoding.EBCDIC, ctx);
        assertEquals(0x41, buf[8]);
        assertEquals(0x10, buf[9]);
        assertEquals(1.0, rb.decodeDouble(buf, Encoding.EBCDIC, ctx), 0);
        rb.encodeDouble(-1234.5625, buf, Encoding.EBCDIC, ctx);
        // 1234.5625 is 0x4D2.9 in hex, exact in both forms, so the round trip compares exactly.
        assertEquals(-1234.5625, rb.decodeDouble(buf, Encoding.EBCDIC, ctx), 0);

        // missing and zero stay inside the field, whatever its offset
        buf[16] = 0x55;
        rb.initialize(buf, Encoding.EBCDIC);
        assertTrue(rb.isMissing(buf, Encoding.EBCDIC));
        // buf[16] lies just past the field's bytes 8 to 15.
        assertEquals(0x55, buf[16]);
        rb.encodeDouble(0, buf, Encoding.EBCDIC, ctx);
        assertEquals(0.0, rb.decodeDouble(buf, Encoding.EBCDIC, ctx), 0);
        assertEquals(0x55, buf[16]);

        rb.initialize(buf, A);
        assertTrue(rb.isMissing(buf, A));
        // In ASCII, a missing RB8 decodes as NaN.
        assertTrue(Double.isNaN(rb.decodeDouble(buf, A, ctx)));
    }

    @Test
    public void timesAndDatesRoundTripAndRefuseBadText() {
        FieldCodec t8 = FieldCodecs.get(0, "TIME8.");
        // 13 h 5 min 9 s is 47109000 ms, written as "13:05:09".
        t8.encodeMilliTime(13 * 3600000L + 5 * 60000 + 9000, buf, A, ctx);
        assertEquals("13:05:09", raw(t8));
        assertEquals(13 * 3600000L + 5 * 60000 + 9000, t8.decodeMilliTime(buf, A, ctx));
        // Seconds may be left blank: "12:34" decodes as 45240000 ms.
        System.arraycopy("12:34   ".getBytes(StandardCharsets.US_ASCII), 0, buf, 0, 8);
        assertEquals(12 * 3600000L + 34 * 60000, t8.decodeMilliTime(buf, A, ctx));
        // An hour of 24 and dashes as separators are refused.
        for (String bad : new String[] {"24:00:00", "12-00-00"}) {
            try {
                t8.encodeText(bad, buf, A, ctx);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
        // A single blank marks the field missing, and a missing time cannot be decoded to
        // milliseconds.
        t8.encodeText(" ", buf, A, ctx);
        assertTrue(t8.isMissing(buf, A));
        try {
            t8.decodeMilliTime(buf, A, ctx);
            fail();
        } catch (NumberFormatException expected) {
        }

        FieldCodec t11 = FieldCodecs.get(0, "TIME11.2");
        // 3723450 ms is 1 h 2 min 3.45 s, written with hundredths.
        t11.encodeMilliTime(3723450, buf, A, ctx);
        assertEquals("01:02:03.45", raw(t11));
        assertEquals(3723450, t11.decodeMilliTime(buf, A, ctx));

        FieldCodec d = FieldCodecs.get(0, "YYMMDD8.");
        // Encoding drops the time of day, and decoding yields the day's start, 16203 × 86400000 =
        // 1399939200000.
        d.encodeMilliTime(1400000000000L, buf, A, ctx);
        assertEquals("20140513", raw(d));
        assertEquals(1399939200000L, d.decodeMilliTime(buf, A, ctx));
        try {
            // Dashes between the parts are refused.
            d.encodeText("2014-05-13", buf, A, ctx);
            fail();
        } catch (NumberFormatException expected) {
        }

        FieldCodec ym = FieldCodecs.get(0, "YYMMN4.");
        // Year 25 lies below the cutoff and gives a positive millisecond count, while "3005" below
        // gives a negative one, before the epoch.
        ym.encodeText("2505", buf, A, ctx);
        assertEquals(1746057600000L, ym.decodeMilliTime(buf, A, ctx));
        ym.encodeText("3005", buf, A, ctx);     // at or above the cutoff year 26: 1930
        assertEquals(-1251936000000L, ym.decodeMilliTime(buf, A, ctx));
    }
}
