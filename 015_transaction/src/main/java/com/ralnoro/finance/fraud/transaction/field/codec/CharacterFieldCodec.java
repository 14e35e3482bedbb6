/*
 * Base for codecs whose field holds characters in the buffer's encoding. Text is written
 * left-justified and blank-padded, and numbers are parsed from that text through Decode or
 * Double.parseDouble. Conversion to another codec goes via text in the context's StringBuilder. A
 * field of all blanks, or blanks around a single dot, is missing unless forBitData is set; in that
 * case initialization zero-fills and nothing is missing.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Missing;

import java.util.Arrays;

public abstract class CharacterFieldCodec extends FieldCodec {
  /**
   * Writes the last len decimal digits of value from right to left, padding with zeros: 42 with
   * len 4 gives 0042, and 12345 with len 3 gives 345.
   */
  protected static void encode(int value, byte zeroFill, byte[] buffer, int offset, int len) {
    int p = offset+len-1;
    while(p>=offset) {
      int digit = value%10;
      buffer[p--] = (byte)(zeroFill+digit);
      value /= 10;
    }
  }
  
  protected CharacterFieldCodec(int offset, int w, boolean isDate, boolean isTime) {
    super(offset,w,isDate,/*isText*/true,isTime);
  }
  @Override
  public final void convert(FieldCodec targetCodec, byte[] buf, Encoding encoding, TransactionContext ctx) {
    StringBuilder sb = ctx.getStringBuilder();
    decodeTrim(sb,buf,encoding,ctx);
    targetCodec.encodeText(sb,buf,encoding,ctx);
  }
  @Override
  public final double decodeDouble(byte[] buf, Encoding encoding, TransactionContext ctx) {
    // A null buffer also counts as missing, and this turns it into a NullPointerException.
    if (isMissing(buf,encoding)) {
      throwIfNull(buf);
      return Missing.doubleValue;
    }
    StringBuilder sb = ctx.getStringBuilder();
    int zero = encoding.zero;
    int space = encoding.space;
    // Leading zero and space characters are skipped so only the rest is parsed; if nothing else is
    // found the result is 0.0.
    for (int i=offset,e=i+w;i<e;++i) {
      char ch = encoding.decoder[buf[i]&0xff];
      if (ch==zero || ch==space) continue;
      encoding.decodeTrim(sb,buf,i,e-i);
      return Double.parseDouble(sb.toString());
    }
    return 0.0;
  }
  @Override
  public int decodeInt(byte[] buf, Encoding encoding, TransactionContext ctx) {
    long rv = decodeLong(buf,encoding,ctx);
    assert rv==(int)rv;
    return (int)rv;
  }
  @Override
  public long decodeLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
    try {
      return Decode.decodeLong(buf,offset,encoding,w);
    } catch(ParseException e) {
      // Reports the field text and the failing byte's position within it.
      throw numberFormat(buf,encoding,e.offset);
    }
  }
  @Override
  public void decodeTrim(StringBuilder sb, byte[] buf, Encoding encoding, TransactionContext ctx) {
    encoding.decodeTrimTrailing(sb,buf,offset,w);
  }
  protected int encodeDecimalDigitsRightJustified(long val, byte[] buf, int offset, int len, Encoding encoding) {
    long x = val;
    // Fills from the right until the value runs out and returns the leftmost index written;
    // Math.abs keeps the remainders of negatives positive. Example: -42 in 4 bytes at offset 0
    // writes 2 at index 3, 4 at index 2 and a dash at index 1, then returns 1. Bytes left of that
    // index are untouched, and too few bytes throws.
    for (int zero=encoding.zero,i=offset+len;--i>=offset;) {
      buf[i] = (byte)(zero+Math.abs((int)(x%10)));
      x /= 10;
      if (x!=0) continue;
      if (val>=0) return i;
      if (--i>=offset) {
        buf[i] = encoding.dash;
        return i;
      }
      throw new NumberFormatException(this,Long.toString(val));
    }
    throw new NumberFormatException(this,Long.toString(val));
  }
  @Override @SuppressWarnings("unused")
  public void encodeText(CharSequence value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    int len = value.length();
    // Shorter text is blank-padded to w; longer text is cut to its first w characters.
    if (len<w) {
      encoding.encode(value,len,buf,offset);
      Arrays.fill(buf,offset+len,offset+w,(byte)encoding.space);
    } else {
      encoding.encode(value,w,buf,offset);
    }
  }
  @Override
  public void initialize(byte[] buf, Encoding encoding) {
    if (forBitData) {
      Arrays.fill(buf,offset,offset+w,(byte)0);
    } else {
      Arrays.fill(buf,offset,offset+w,(byte)encoding.space);
    }
  }
  @Override
  public final boolean isMissing(byte[] bytes, Encoding encoding) {
    if (bytes==null) return true;
    if (forBitData) return false;
    
    // Check if the field is completely filled with spaces
    // or a single dot and the rest spaces.

    byte space = (byte)encoding.space;
    int i = offset;
    @SuppressWarnings("hiding")
    int w = this.w;
    
    // Search for the first non-blank byte; only a dot is allowed.
    for (int e=i+w;i<e;++i) {
      if (bytes[i]==space) continue;
      if (bytes[i]==encoding.dot) break;
      return false;
    }
    // Check for blanks after a dot.
    i += 1;
    for (int e=offset+w;i<e;++i) {
      if (bytes[i]!=space) return false;
    }
    return true;
  }
}
