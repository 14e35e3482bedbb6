package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract base class for “codecs”.
 * 
 * <P>A codec knows how to decode and encode the data of a single field
 * within a byte array. A field is just a bunch of bytes
 * starting at <i>offset</i> and <i>w</i> bytes wide.
 */
public abstract class FieldCodec {
  /** Returns the number of decimal places for the codec; 0 by default. */
  public int d() {
    return 0;
  }
  /** Decodes the field as a double. */
  public double decodeDouble(byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Decodes the field as an int. */
  public int decodeInt(byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Decodes the field as a long. */
  public long decodeLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Decodes the field as milliseconds since 1970. */
  public long decodeMilliTime(byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Appends the decoded textual representation of the field to 'sb'. */
  public abstract void decodeTrim(StringBuilder sb, byte[] buf, Encoding encoding, TransactionContext ctx);
  /** Encodes a double value in this codec's representation. */
  public void encodeDouble(double value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }

  /** Encodes a long integer in this codec's representation. */
  public void encodeLong(long value, byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Encodes a milliTime in this codec's representation. */
  public void encodeMilliTime(long milliTime, byte[] buf, Encoding encoding, TransactionContext ctx) {
    throw unsupported(buf);
  }
  /** Encodes text in this codec's representation. */
  public abstract void encodeText(CharSequence value, byte[] buf, Encoding encoding, TransactionContext ctx);
  /** Returns the simple class name of this codec;
   *  is used to name the codec explicitly. */
  public String getCodecName() {
    return getClass().getSimpleName();
  }
  /** Returns the format string for this codec. */
  public String getFormatString() {
    throw unsupported();
  }
  /** Returns the name of this codec as derived from its class name and <i>w</i>. */
  public final String getName() {
    return name;
  }
  /** Converts the field value to hexadecimal
   *  and appends the hex value to 'sb', with a blank after every 4 bytes. */
  public final void decodeHex(StringBuilder sb, byte[] buf) {
    // x counts bytes from 1. A blank follows every fourth byte, including after the last byte when
    // w is a multiple of 4. Example: bytes 01 02 0a ff 10 give "01020aff 10".
    for (int i=offset,e=i+w,x=1;i<e;++i) {
      String s = Integer.toHexString(buf[i]&0xff);
      if (s.length()==1) sb.append("0");
      sb.append(s);
      if (x++%4==0) sb.append(" ");
    }
  }
  /** Initializes the field to its empty representation. */
  public abstract void initialize(byte[] buf, Encoding encoding);
  /** Returns true if the field holds a missing value. */
  public abstract boolean isMissing(byte[] buf, Encoding encoding);
  /** Returns <i>true</i> if the field is properly encoded. */
  public abstract boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx);
  /** Converts the value from the current codec to the given codec. */
  public abstract void convert(FieldCodec targetCodec, byte[] buf, Encoding encoding, TransactionContext ctx);
  public int peekInt(InputStream istream, Encoding encoding, TransactionContext ctx) throws IOException {
    throw unsupported();
  }
  /** Returns name */
  @Override
  public final String toString() {
    return getName();
  }
  protected FieldCodec(int offset, int w, boolean isDate, boolean isText, boolean isTime) {
    // Zero width is allowed; NONE uses offset 0 and width 0.
    validateNonNegative(offset);
    validateNonNegative(w);
    this.offset = offset;
    this.w = w;
    this.isDate = isDate;
    this.isText = isText;
    this.isTime = isTime;
    // The name leaves out d, so class F with w=8 is named "F8.". getCodecName is called from this
    // constructor, so an override runs before subclass fields are set.
    name = nameFor(w);
  }
  @SuppressWarnings("hiding")
  public final String nameFor(int w) {
    return getCodecName()+w+".";
  }
  @SuppressWarnings("hiding")
  public final String nameFor(int w, int d) {
    String s = nameFor(w);
    // For class F, nameFor(8,2) gives "F8.2" and nameFor(8,0) gives "F8.".
    return (d==0) ? s : s+d;
  }
  protected NumberFormatException numberFormat(byte[] buf, Encoding encoding, int i) {
    StringBuilder sb = new StringBuilder(w);
    encoding.decodeWide(sb,buf,offset,w);
    return (i-offset<w) ? new NumberFormatException(this,sb,i-offset) : new NumberFormatException(this,sb);
  }
  /** Returns the unsupported operation error. */
  protected UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException(toString());
  }
  protected UnsupportedOperationException unsupported(byte[] buf) {
    // The bounds check comes first, so a buffer too short for the field raises
    // IndexOutOfBoundsException instead. A null buf throws NullPointerException.
    if (offset+w>buf.length) throw new IndexOutOfBoundsException();
    return unsupported();
  }
  protected void validateNonNegative(int val) {
    if (val<0) throw new IllegalArgumentException(val+"");
  }
  /** Returns true if the field bytes in 'a' and 'b' are equal. */
  public boolean equals(byte[] a, byte[] b, Encoding encoding, TransactionContext ctx) {
    // Compares raw bytes, so different encodings of the same value, such as " 5" and "05", are
    // unequal.
    for (int i=offset,e=offset+w;i<e;++i) {
      if (a[i]!=b[i]) return false;
    }
    return true;
  }
  /** Throws an NPE if buf is null. */
  protected void throwIfNull(byte[] buf) {
    if (buf==null) throw new NullPointerException();
  }
  /** Returns true if {@link #decodeLong(byte[],Encoding,TransactionContext)}
   *  successfully decodes a long integer number. */
  protected boolean isValidLong(byte[] buf, Encoding encoding, TransactionContext ctx) {
    try {
      decodeLong(buf,encoding,ctx);
      return true;
    } catch(Throwable t) {
      return false;
    }
  }
  protected boolean isValidDouble(byte[] buf, Encoding encoding, TransactionContext ctx) {
    try {
      double val = decodeDouble(buf,encoding,ctx);
      // A value that decodes must also pass the context's own check.
      return ctx.isValid(val);
    } catch(Throwable t) {
      return false;
    }
  }
  /** Empty array. */
  public static final FieldCodec[] EMPTY_ARRAY = new FieldCodec[0];
  /** Empty codec, for default array initialization. */
  public static final FieldCodec NONE = new FieldCodec(0,0,false,false,false) {
    @Override @SuppressWarnings("unused")
    public void decodeTrim(StringBuilder sb, byte[] buf, Encoding encoding, TransactionContext ctx) {
      throw unsupported();
    }
    @Override @SuppressWarnings("unused")
    public void encodeText(CharSequence text, byte[] buf, Encoding encoding, TransactionContext ctx) {
      throw unsupported();
    }
    @Override @SuppressWarnings("unused")
    public void initialize(byte[] buf, Encoding encoding) {
      throw unsupported();
    }
    @Override @SuppressWarnings("unused")
    public boolean isMissing(byte[] buf, Encoding encoding) {
      throw unsupported();
    }
    @Override @SuppressWarnings("unused")
    public boolean isValid(byte[] buf, Encoding encoding, TransactionContext ctx) {
      throw unsupported();
    }
    @Override @SuppressWarnings({"hiding","unused"})
    public void convert(FieldCodec targetCodec, byte[] buf, Encoding encoding, TransactionContext ctx) {
      throw unsupported();
    }
  };
  public final boolean isDate;  // True for date codecs
  public final boolean isText;  // True for all codecs that decode to a CharSequence
  public final boolean isTime;  // True for time codecs
  public final int offset;      // byte offset in the buffer
  public final int w;           // nominal width in bytes
  public final String name;
  /**
   * Not final; it is read by the character codecs' initialize and isMissing, so set it before
   * either is used.
   */
  public boolean forBitData;    // True if the field holds raw bit data
}
