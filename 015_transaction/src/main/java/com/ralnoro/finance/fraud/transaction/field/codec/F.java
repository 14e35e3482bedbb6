/*
 * Numeric text codec adding nothing beyond its width and decimal places.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

public final class F extends NumericTextFieldCodec {
  
  F(int offset, int w, int d) {
    super(offset,w,d);
  }
}
