/*
 * Serves as the base for character date and time fields and holds the format string chosen by the
 * subclass. A field counts as valid when isMissing reports it missing or when the subclass's
 * decodeMilliTime parses it without throwing.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.util.TimeZone;

public abstract class TimeFieldCodec extends CharacterFieldCodec {

    protected static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private final String formatString;
    
    protected TimeFieldCodec(int offset, String formatString, int w, boolean isDate, boolean isTime) {
        super(offset, w, isDate, isTime);
        this.formatString = formatString; 
    }

    @Override
    public String getFormatString() {
        return formatString;
    }

    @Override
    public final boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx) {
        if (isMissing(buf, encoding)) {
            return true;
        }
        try {
            decodeMilliTime(buf, encoding, ctx);
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }
}
