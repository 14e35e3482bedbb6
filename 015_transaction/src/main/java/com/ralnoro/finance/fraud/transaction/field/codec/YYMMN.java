/*
 * Reads and writes year-month fields of width 4 (yyMM) or 6 (yyyyMM) through the
 * TransactionContext's Calendar. Decoding returns the first day of the month. A two-digit year is
 * widened using a cutoff year read once from SystemProperty.TWO_DIGIT_YEAR_CUTOFF, and encoding a
 * 4-wide field keeps only the year modulo 100.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SystemProperty;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.Calendar;

public class YYMMN extends TimeFieldCodec {

    private static int YY;
    private static int CENTURY1;
    private static int CENTURY2;
    /**
     * Number of year digits, 2 or 4, which is also the position where the month digits start.
     */
    private final int x;

    static {
        int cutoff = SystemProperty.TWO_DIGIT_YEAR_CUTOFF.intValue();
        YY = cutoff % 100;
        CENTURY1 = cutoff - YY;
        CENTURY2 = CENTURY1 + 100;
    }

    /**
     * Years at or above the cutoff's last two digits go to the cutoff's century and lower ones to
     * the next century: with a cutoff of 1950, 65 becomes 1965 and 12 becomes 2012.
     */
    private static int toFourDigitYear(int yy) {
        final int baseYear = yy;
        final int century = yy >= YY ? CENTURY1 : CENTURY2;
        final int yyyy = baseYear + century;
        return yyyy;
    }

    YYMMN(int offset, int w) {
        super(offset, w == 4 ? "yyMM" : "yyyyMM", w, true, false);
        assert w  == 4 || w == 6;
        x = w - 2;
    }

    @Override
    public long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
        try {
            int year = Decode.decodeInt(buf, offset, x, encoding);
            int month = Decode.decodeInt(buf, offset + x, 2, encoding);

            final Calendar cal = ctx.getCalendar();
            cal.clear();
            if (w == 4) {
                year = toFourDigitYear(year);
            }
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        }
        catch (ParseException e) {
            throw numberFormat(buf, encoding, e.offset);
        }
    }

    @Override
    public void encodeMilliTime(long milliTime, byte[] buf, Encoding encoding, TransactionContext ctx) {
        Calendar cal = ctx.getCalendar();
        cal.setTimeInMillis(milliTime);
        int year = cal.get(Calendar.YEAR);
        if (w == 4) {
            year = year % 100;
        }
        byte z = encoding.zero;
        encode(year, z, buf, offset, x);
        encode(cal.get(Calendar.MONTH) + 1, z, buf, offset + x, 2);
    }

}
