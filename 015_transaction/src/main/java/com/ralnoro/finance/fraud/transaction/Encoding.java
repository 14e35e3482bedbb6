package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.codec.BinaryFieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.IEEE;
import com.ralnoro.finance.fraud.transaction.field.codec.RB;
import com.ralnoro.finance.fraud.transaction.field.codec.S370FRB;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Single byte character encodings supported for transaction messages: {@link #ASCII ASCII} and {@link #EBCDIC EBCDIC}.
 */
public enum Encoding {

    ASCII("A", SystemProperty.ASCII_ENCODING_CHARSET.value, new IEEE()) {
       @Override
       public boolean isNonWhite(byte bb) { return (bb & 0xFF) > 0x20; }
    },
    EBCDIC(SystemProperty.EBCDIC_SQL_VALUE.value, SystemProperty.EBCDIC_ENCODING_CHARSET.value,
            new S370FRB()) {
       @Override
       public boolean isNonWhite(byte bb) { return (bb & 0xFF) > 0x41; }
    };

    /**
     * Sizes arrays indexed by an encoding's ordinal, with one slot per constant.
     */
    public static final int VALUE_COUNT = values().length;

    public final String charsetName;
    public final Charset charset;
    public final byte space, zero, dot, N, Y, colon, dash, plus, e, E;
    public final long spacesAsLong;
    public final String sqlValue;
    public final BinaryFieldCodec binaryFieldCodec;

    /**
     * Matches by identity, so only the exact Charset instances held by these constants are
     * recognised. Any other argument throws AssertionError.
     */
    public static Encoding valueOf(Charset cs) {
        if (ASCII.charset==cs) return ASCII;
        if (EBCDIC.charset==cs) return EBCDIC;
        throw new AssertionError(cs);
    }

    public final char[] decoder;
    public final byte[] encoder;

    private Encoding(String sqlValue, String cs, BinaryFieldCodec binaryFieldCodec) {
        this.sqlValue = sqlValue;
        charsetName = cs.trim();
        assert !(binaryFieldCodec instanceof RB);
        this.binaryFieldCodec = binaryFieldCodec;
        charset = Charset.forName(charsetName);
        // A single-byte charset decodes each byte to exactly one char. Any other decoded length
        // means the charset is rejected.
        final byte[] seq = Bytes.sequence(256);
        decoder = new String(seq, charset).toCharArray();
        if (decoder.length!=seq.length) throw new IllegalArgumentException(charset + " is not a single byte Charset");
        // Indexed by any char value, so encode never goes out of bounds. Chars the charset never
        // produces stay 0, and if two bytes decode to the same char the higher byte wins.
        encoder = new byte[0x10000];
        for (int i=0;i<decoder.length;i++) encoder[decoder[i]] = (byte)i;
        space = encoder[' '];
        zero = encoder['0'];
        dot = encoder['.'];
        N = encoder['N'];
        Y = encoder['Y'];
        colon = encoder[':'];
        dash = encoder['-'];
        plus = encoder['+'];
        e = encoder['e'];
        E = encoder['E'];
        // Eight encoded spaces are packed into one long, so an 8-byte block can be compared
        // against blanks in a single step.
        byte[] spaces = new byte[8];
        Arrays.fill(spaces, space);
        spacesAsLong = Bytes.getLong(spaces, 0);
    }

    /**
     * @param s - input characters (ASCII Printing Characters only)
     * @param len - count of characters to encode (e.g. length of input String)
     * @param buf - buffer to receive encoded characters
     * @param offset - offset within buf to receive encoded characters
     */
    public void encode(CharSequence s, int len, byte[] buf, int offset) {
        for (int i=0; i<len; i++) buf[offset+i] = encoder[s.charAt(i)];
    }

    /**
     * @param sb - buffer to receive the decoded characters
     * @param buf - buffer to read characters from
     * @param offset - offset within buf to read characters from
     * @param len - count of characters to decode (e.g. length of input String)
     */
    public void decodeWide(StringBuilder sb, byte[] buf, int offset, int len) {
        int end = offset+len;
        // Masking turns the signed byte into an index from 0 to 255.
        for (int i=offset; i<end; i++) sb.append(decoder[buf[i]&0xFF]);
    }

    /**
     * Skips leading encoded spaces and hands the rest to decodeTrimTrailing. An empty or all-space
     * range appends nothing.
     */
    public void decodeTrim(StringBuilder sb, byte[] buf, int offset, int len) {
        int end = offset+len;
        for (int i=offset; i<end; i++) {
            if (buf[i]!=space) {
                decodeTrimTrailing(sb, buf, i, end-i);
                return;
            }
        }
    }

    /**
     * A run of interior spaces is kept, written as ' ', only when a non-space follows it; trailing
     * spaces are dropped. So "AB  C  " appends "AB  C".
     */
    public void decodeTrimTrailing(StringBuilder sb, byte[] buf, int offset, int len) {
        int end = offset+len;
        for (int i=offset; i<end; i++) {
            byte b = buf[i];
            if (b==space) {
                for (int j=i+1;j<end;j++) {
                    b = buf[j];
                    if (b==space) continue;
                    while (i<j) {
                        i++;
                        sb.append(' ');
                    }
                    break;
                }
            }
            // b is still a space here only when nothing but spaces remains to the end.
            if (b==space) return;
            sb.append(decoder[b&0xFF]);
        }
    }

    /**
     * @return true if bb is none of "white" space: '\t', '\f', '\r', '\n', ' '.
     */
    public abstract boolean isNonWhite(byte bb);

    /**
     * Set after the constants exist. The property is upper-cased, so "ascii" selects ASCII. An
     * unknown name throws IllegalArgumentException while this class initialises.
     */
    public static Encoding DEFAULT = valueOf(SystemProperty.ENCODING.value.toUpperCase());

}
