package com.ralnoro.finserv.common.ags.data.sasinformat;

import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.field.codec.TextFieldCodec;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Reads field values written with the SAS informats that the message library decodes.
 */
public final class SupportedInformatType {

    /**
     * Reads the field at the buffer's position with the field's informat: text as a trimmed
     * String, dates and times as a Date, numbers as a Double; null for a missing value.
     */
    public static Object parseField(final ByteBuffer bb, final FieldType fieldType, final Encoding encoding) throws SASParsingException {
        try {
            final FieldCodec codec = FieldCodecs.get(0, fieldType.getSasInFormat());
            final byte[] buf = new byte[fieldType.getLength()];
            bb.get(buf);
            final com.ralnoro.finance.fraud.transaction.Encoding enc = encoding.transactionEncoding;
            if (codec.isMissing(buf, enc)) return null;
            final TransactionContext ctx = new TransactionContext();
            if (codec instanceof TextFieldCodec) {
                final StringBuilder sb = new StringBuilder();
                codec.decodeTrim(sb, buf, enc, ctx);
                return sb.toString();
            }
            if (codec.isDate || codec.isTime) return new Date(codec.decodeMilliTime(buf, enc, ctx));
            return codec.decodeDouble(buf, enc, ctx);
        } catch (RuntimeException e) {
            throw new SASParsingException(fieldType.getName() + " (" + fieldType.getSasInFormat() + "): " + e.getMessage(), e);
        }
    }

    private SupportedInformatType() {}
}
