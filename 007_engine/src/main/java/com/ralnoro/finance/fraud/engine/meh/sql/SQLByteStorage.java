package com.ralnoro.finance.fraud.engine.meh.sql;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * How a database keeps the bytes of message entity history segments: in one binary column, or
 * as Base64 text spread over several character columns. The bytes kept start with a flag, 'D'
 * when the rest is deflated, 'R' when it is as it was.
 */
public enum SQLByteStorage {
    BYTE_ARRAY(1), BASE64_MULTI_CHAR_COLS(8);

    /** How many characters a column of BASE64_MULTI_CHAR_COLS holds. */
    static final int CHARS_PER_COLUMN = 4000;

    /** How many columns hold the bytes. */
    public final int columnCount;

    SQLByteStorage(final int columnCount) {
        this.columnCount = columnCount;
    }

    /** The bytes kept in the columns from col on; null when there are none. */
    public byte[] fetch(final ResultSet rs, final int col) throws SQLException {
        byte[] kept;
        if (this == BYTE_ARRAY) {
            kept = rs.getBytes(col);
        } else {
            final StringBuilder sb = new StringBuilder();
            for (int c = col; c < col + columnCount; c++) {
                final String s = rs.getString(c);
                if (s != null) sb.append(s);
            }
            kept = sb.length() == 0 ? null : Base64.getDecoder().decode(sb.toString());
        }
        if (kept == null || kept.length == 0) return null;
        final byte[] rest = Arrays.copyOfRange(kept, 1, kept.length);
        return kept[0] == 'D' ? inflate(rest) : rest;
    }

    /** Binds the bytes to the parameters from index on, deflated if asked; returns the next index. */
    public int setParameters(final PreparedStatement ps, final int index, final byte[] bytes, final boolean compress) throws SQLException {
        final byte[] data = compress ? deflate(bytes) : bytes;
        final byte[] kept = new byte[data.length + 1];
        kept[0] = (byte) (compress ? 'D' : 'R');
        System.arraycopy(data, 0, kept, 1, data.length);
        if (this == BYTE_ARRAY) {
            ps.setBytes(index, kept);
            return index + 1;
        }
        final String text = Base64.getEncoder().encodeToString(kept);
        if (text.length() > columnCount * CHARS_PER_COLUMN) {
            throw new SQLException("MEH segment too large for " + columnCount + " columns of " + CHARS_PER_COLUMN + " characters: " + text.length());
        }
        for (int c = 0; c < columnCount; c++) {
            final int b = c * CHARS_PER_COLUMN;
            if (b < text.length()) {
                ps.setString(index + c, text.substring(b, Math.min(text.length(), b + CHARS_PER_COLUMN)));
            } else {
                ps.setNull(index + c, Types.VARCHAR);
            }
        }
        return index + columnCount;
    }

    static byte[] deflate(final byte[] bytes) {
        final Deflater d = new Deflater();
        d.setInput(bytes);
        d.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 16);
        final byte[] buf = new byte[1024];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    static byte[] inflate(final byte[] bytes) throws SQLException {
        final Inflater i = new Inflater();
        i.setInput(bytes);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 2 + 16);
        final byte[] buf = new byte[1024];
        try {
            while (!i.finished()) {
                final int n = i.inflate(buf);
                if (n == 0 && (i.needsInput() || i.needsDictionary())) throw new SQLException("truncated compressed MEH data");
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new SQLException("bad compressed MEH data", e);
        } finally {
            i.end();
        }
        return out.toByteArray();
    }
}
