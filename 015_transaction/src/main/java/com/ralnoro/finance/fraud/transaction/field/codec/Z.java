/*
 * Numeric text field that returns the encoding's zero digit whenever NumericTextFieldCodec asks
 * for a fill byte.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;

public final class Z extends NumericTextFieldCodec {
    
    Z(int offset, int w, int d) {
        super(offset, w, d);
    }

    @Override
    protected byte fillByteFor(Encoding encoding) {
        return encoding.zero;
    }
}
