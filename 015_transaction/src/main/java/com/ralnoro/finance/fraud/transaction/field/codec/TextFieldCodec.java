package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

public abstract class TextFieldCodec extends CharacterFieldCodec {

    protected TextFieldCodec(int offset, int w, boolean isDate, boolean isTime) {
        super(offset, w, isDate, isTime);
    }

    @Override
    public final int decodeInt(byte[] buf, Encoding encoding, TransactionContext ctx) {
        throw unsupported(buf);
    }

    @Override
    public final long decodeLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
        throw unsupported(buf);
    }

    @Override
    public final void encodeDouble(double value, byte[] buf, Encoding encoding, TransactionContext ctx) {
        throw unsupported(buf);
    }

    @Override
    public final void encodeLong(long value, byte[] buf, Encoding encoding, TransactionContext ctx) {
        throw unsupported(buf);
    }

    @Override
    public final boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx) {
        if (!forBitData) {
            char[] decoder = encoding.decoder;
            for (int i = offset, e = i+w; i < e; i++) {
                char ch = decoder[buf[i] & 0xff];
                if (ch == '\u0000') {
                    return false;
                }
            }
        }
        return true;
    }
}
