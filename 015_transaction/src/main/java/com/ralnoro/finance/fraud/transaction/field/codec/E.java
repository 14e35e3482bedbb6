/*
 * Codec for numbers written as text by SASFormat with pattern E<w>.<d>, left-aligned and
 * blank-padded into the field, with reads inherited from NumericTextFieldCodec.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.text.SASFormat;

import java.util.Arrays;

public final class E extends NumericTextFieldCodec {
  
  private static final void writeToByteArray(byte[] buffer, int offset, int length, CharSequence value, Encoding encoding) {

    assert buffer.length >= offset + length;

    // Writes at most length characters and fills any remaining bytes with blanks.
    int encodeLen = Math.min(length, value.length());
    encoding.encode(value, encodeLen, buffer, offset);
    Arrays.fill(buffer, offset + encodeLen, offset + length, encoding.space);

  }
  
  E(int offset, int w, int d) {
    super(offset,w,d);
  }
  @Override
  public final boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx) {
    return isMissing(buf,encoding) || isValidDouble(buf,encoding,ctx);
  }
  @Override
  public long decodeLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
    // The cast drops any fraction.
    double rv = decodeDouble(buf,encoding,ctx);
    assert (long)rv==rv : rv;
    return (long)rv;
  }
  @Override
  public void encodeDouble(double value, byte[] buffer, Encoding encoding, TransactionContext ctx) {
    // For w=10 and d=2 the pattern is E10.2; the assert expects the output to fill the width
    // exactly.
    SASFormat format = SASFormat.getInstance("E"+w+"."+d);
    String formattedValue = format.format(value);

    assert formattedValue.length() == w : formattedValue;

    E.writeToByteArray(buffer, offset, w, formattedValue, encoding);
  }
}
