/*
 * Base for codecs whose field holds a binary floating-point number. Subclasses supply only the
 * offset-taking decodeDouble and encodeDouble, and every other path goes through those two: int
 * and long reads, text, millisecond times, initialization, missing checks and conversion to
 * another codec. Missing values are written as Missing.doubleValue, and any NaN read back counts
 * as missing. The field is never a date, text or time field, and d holds the decimal places
 * reported by d().
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Missing;

public abstract class BinaryFieldCodec extends FieldCodec {
  /**
   * Passes only for widths of 8, 4, 2 or 1 bytes and always returns true, so with assertions
   * disabled it checks nothing.
   */
  protected static boolean assertLength(int len) {
    assert len==8||len==4||len==2||len==1 : len;
    return true;
  }
  protected BinaryFieldCodec(int offset, int w, int d) {
    super(offset,w,/*isDate*/false,/*isText*/false,/*isTime*/false);
    this.d = d;
  }
  @Override @SuppressWarnings("hiding")
  public final int d() {
    return d;
  }
  @Override
  public double decodeDouble(byte[] buf, Encoding encoding, TransactionContext ctx) {
    return decodeDouble(buf,offset,encoding,ctx);
  }
  public abstract double decodeDouble(byte[] buf,int offset,Encoding encoding,TransactionContext ctx);
  
  @Override
  public int decodeInt(byte[] buf, Encoding encoding, TransactionContext ctx) {
    // The cast drops any fraction, so 3.7 becomes 3; with assertions on, such a value fails the
    // check instead.
    double d = decodeDouble(buf,encoding,ctx);
    assert (int)d==d;
    return (int)d;
  }
  @Override
  public long decodeLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
    double d = decodeDouble(buf,encoding,ctx);
    assert (long)d==d : d;
    return (long)d;
  }
  @Override @SuppressWarnings("hiding")
  public final long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
    // Example: a stored 0.0 becomes -315619200000 milliseconds.
    double d = decodeDouble(buf,encoding,ctx);
    // Field holds seconds since 1960; result is milliseconds since 1970
    return Math.round(d*1000.0)-315619200000L;
  }
  @Override
  public void decodeTrim(StringBuilder sb, byte[] buf, Encoding encoding, TransactionContext ctx) {
    sb.append(decodeDouble(buf,encoding,ctx));
  }
  @Override
  public void encodeDouble(double value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    encodeDouble(value,buf,offset,encoding,ctx);
  }
  public abstract void encodeDouble(double value, byte[] buf, int offset, Encoding encoding, TransactionContext ctx);
  
  @Override
  public void encodeLong(long value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    // Checks that the long survives widening to double; beyond 2^53 not every long does, for
    // example 2^53+1.
    assert value==(long)(value+0.0) : value;
    encodeDouble(value,buf,encoding,ctx);
  }
  @Override @SuppressWarnings("deprecation")
  public final void encodeMilliTime(long milliTime, byte[] buf, Encoding encoding, TransactionContext ctx) {
    // Milliseconds since 1970 are stored as seconds since 1960
    long millis = milliTime+315619200000L;
    // Example: milliTime 0 gives 315619200000 ms, stored as 315619200.0 seconds.
    encodeDouble(millis/1000.0,buf,encoding,ctx);
  }
  @Override
  public final void encodeText(CharSequence value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    if (Missing.isMissing(value)) {
      encodeDouble(Missing.doubleValue,buf,encoding,ctx);
    } else {
      // Blank-padded text is trimmed first; text that Double.parseDouble cannot read makes it
      // throw.
      String s = value.toString().trim();
      double v = Double.parseDouble(s);
      encodeDouble(v,buf,encoding,ctx);
    }
  }
  @Override
  public void initialize(byte[] buf, Encoding encoding) {
    // Passes a null context, so subclass encoders must accept one here.
    encodeDouble(Missing.doubleValue,buf,encoding,null);
  }
  @Override
  public boolean isMissing(byte[] buf, Encoding encoding) {
    // The null context must likewise be accepted by the subclass decodeDouble.
    return Double.isNaN(decodeDouble(buf,encoding,null));
  }
  @Override @SuppressWarnings("unused")
  public boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx) {
    // A value that is not missing must also pass ctx.isValid, so ctx must be non-null then.
    return isMissing(buf,encoding) || isValidDouble(buf,encoding,ctx);
  }
  @Override @SuppressWarnings("hiding")
  public final void convert(FieldCodec targetCodec, byte[] buf, Encoding encoding, TransactionContext ctx) {
    // The value travels as a double into the target codec's own bytes of the same buffer.
    double d = decodeDouble(buf,encoding,ctx);
    targetCodec.encodeDouble(d,buf,encoding,ctx);
  }
  protected final int d;
}
