/*
 * Reads and writes eight-digit yyyyMMdd date fields through the Calendar held by the
 * TransactionContext. Decoding reads 4-, 2- and 2-digit runs for year, month and day and returns
 * the calendar's time for the start of that day. Encoding reads the same fields back from the
 * calendar into those slots, and encodeText copies digit-only text of exactly eight characters.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.Calendar;

public class YYMMDDN extends TimeFieldCodec {
    YYMMDDN(int offset, int w) {
        super(offset, "yyyyMMdd", w, true, false);
        assert w == 8;
    }

    @Override
    public long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
        try {
            int y = Decode.decodeInt(buf, offset, 4, encoding);
            int m = Decode.decodeInt(buf, offset + 4, 2, encoding);
            int d = Decode.decodeInt(buf, offset + 6, 2, encoding);

            // The context calendar is cleared first, so the time of day is midnight.
            // Calendar months are 0-based, hence m - 1.
            final Calendar cal = ctx.getCalendar();
            cal.clear();
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, m - 1);
            cal.set(Calendar.DAY_OF_MONTH, d);
            return cal.getTimeInMillis();
        }
        catch (ParseException e) {
            // A digit error in any part is rethrown as a number-format error using the position
            // carried by the ParseException.
            throw numberFormat(buf, encoding, e.offset);
        }
    }

    @Override
    public void encodeMilliTime(long milliTime, byte[] buffer, Encoding encoding, TransactionContext ctx) {
        Calendar cal = ctx.getCalendar();
        // Overwrites the shared context calendar; MONTH is 0-based, hence the + 1 below.
        cal.setTimeInMillis(milliTime);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        byte z = encoding.zero;
        encode(y, z, buffer, offset, 4);
        encode(m, z, buffer, offset + 4, 2);
        encode(d, z, buffer, offset + 6, 2);
    }

    @Override
    public void encodeText(CharSequence text, byte[] buf, Encoding encoding, TransactionContext ctx) {
        if (Decode.isBlanksOrDot(text)) {
            initialize(buf, encoding);
            return;
        }
        int textLen = text.length();
        if (textLen != w) {
            throw new NumberFormatException(this, text);
        }
        int pos = offset;
        byte[] encoder = encoding.encoder;
        for (int i = 0; i < textLen; i++) {
            int ch = text.charAt(i);
            // Each character must be a digit and is mapped through encoding.encoder into
            // consecutive bytes.
            if (Character.isDigit(ch)) {
                buf[pos++] = encoder[ch];
            } else {
                throw new NumberFormatException(this, text, i);
            }
        }
    }
}
