/*
 * Converts ints, longs and unsigned shorts to and from big-endian bytes in arrays and streams,
 * peeks at stream bytes without consuming them, and renders hex dumps for debugging. The static
 * lookup tables are built once when the class loads, and print reads BYTE2HEX together with the
 * caller's Encoding decoder table. All members are static, and the private constructor prevents
 * instances.
 */
package com.ralnoro.finance.fraud.transaction.util;

import com.ralnoro.finance.fraud.transaction.Encoding;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers for reading, writing and dumping big-endian byte data
 * 
 *
 */
public class Bytes
{
    
  /**
   * Maps each unsigned byte value to a space plus two lowercase hex digits, e.g. 0x3f becomes "
   * 3f"; callers index it with b & 0xff.
   */
  private static final String[] BYTE2HEX = new String[256];
  /**
   * Entry i holds 16 - i blank three-character cells, e.g. entry 13 is nine spaces.
   */
  private static final String[] HEXPADDING = new String[16];
  /**
   * Entry i holds 16 - i single spaces.
   */
  private static final String[] BYTEPADDING = new String[16];
  /**
   * Printable ASCII from 0x20 to 0x7e maps to itself, while control bytes and 0x7f upward map to
   * '.'.
   */
  private static final char[] BYTE2CHAR = new char[256];
  
  static {
      int i;
      
      for ( i = 0; i < BYTE2HEX.length; i++ )
          BYTE2HEX[i] = String.format(" %02x", i);
      for ( i = 0; i < HEXPADDING.length; i++ ) {
          final int padding = HEXPADDING.length - i;
          final StringBuilder buf = new StringBuilder(padding * 3);
          for ( int j = 0; j < padding; j++ )
              buf.append("   ");
          HEXPADDING[i] = buf.toString();
      }
      for ( i = 0; i < BYTEPADDING.length; i++ ) {
          final int padding = BYTEPADDING.length - i;
          final StringBuilder buf = new StringBuilder(padding);
          for ( int j = 0; j < padding; j++ )
              buf.append(' ');
          BYTEPADDING[i] = buf.toString();
      }
      for ( i = 0; i < BYTE2CHAR.length; i++ ) {
          if ( i > 0x1f && i < 0x7f )
              BYTE2CHAR[i] = (char) i;
          else	BYTE2CHAR[i] = '.';
      }
  }

  /**
   * Debug utility method to append a hex dump of a byte array range to a StringBuilder.
   */
  public static void print( final byte[] buf
                          , final int offset
                          , final int length
                          , final Encoding encoding
                          , final StringBuilder sb )
  {
      // Capacity is reserved up front as rows times 96 characters to limit StringBuilder regrowth;
      // the figure is an estimate, not an exact size.
      final int rows = (length / 16) + ((length % 15 == 0) ? 0 : 1) + 4; // 4 for header and footer
      sb.ensureCapacity(sb.length() + rows * 96); // no accommodation for line breaks
      sb.append('(').append(length).append('B').append(')');
      sb.append("\n       +-----------------------------------------------------------------+")
        .append("\n       |  0  1  2  3   4  5  6  7   8  9  0  1   2  3  4  5   6  7  8  9 |")
        .append("\n+------+-----------------------------------------------------------------+----------------+");
      final int endIndex = offset + length ;
      for ( int i = offset ; i < endIndex ; i++ ) {
          // Each output row covers 20 bytes and opens with a six-digit decimal offset such as
          // |000040|, and every fourth byte inside a row gets an extra separating space.
          final int relIdx = i-offset, mod20 = relIdx % 20;
          if ( (relIdx % 4) == 0 ) {
              if (mod20 == 0)
                  sb.append(String.format("\n|%06d|", relIdx)); 
              else
              sb.append(' ');
          }
          sb.append(BYTE2HEX[buf[i] & 0x00ff]);
          // After the 20th byte of a row (mod20 == 19), the same 20 bytes are shown again as
          // characters through the encoding's decoder table.
          if ( mod20 == 0x13 ) {
              sb.append(" |");
              for ( int j = i - 0x13 ; j <= i ; j++ ) {
                sb.append(((j-offset) % 4 != 0) ? "" : " ").append(encoding.decoder[buf[j] & 0x00ff]);
              }
              sb.append('|');
          }
      }
      sb.append("\n+--------+-------------------------------------------------+----------------+");
  }
  
  /**
   * Element i is (byte) i, so values wrap past 127, e.g. len 130 ends with -128, -127.
   */
  public static byte[] sequence( final int len )
  {
    final byte[] rv = new byte[len];
    for ( int i = 0; i < len; i++ )
      rv[i] = (byte) i;
    return rv;
  }
  
  /**
   * The first byte is left unmasked so its sign becomes the result's sign, e.g. ff 00 00 01 gives
   * -16777215; the other bytes are masked to stop sign extension from overwriting higher bits.
   */
  public static int getInt( final byte[] bytes, final int offset ) {
      return (bytes[offset] << 24) |
          ((bytes[offset+1] & 0xff) << 16) |
          ((bytes[offset+2] & 0xff) << 8) |
          (bytes[offset+3] & 0xff);
  }
  
  /**
   * Each lower byte is masked with 0xffL so that a negative byte cannot fill the upper 56 bits
   * with ones.
   */
  public static long getLong( final byte[] bytes, final int offset ) {
      return ((long)bytes[offset] << 56) |
          ((bytes[offset+1] & 0x00ffL) << 48) |
          ((bytes[offset+2] & 0x00ffL) << 40) |
          ((bytes[offset+3] & 0x00ffL) << 32) |
          ((bytes[offset+4] & 0x00ffL) << 24) |
          ((bytes[offset+5] & 0x00ffL) << 16) |
          ((bytes[offset+6] & 0x00ffL) << 8) |
          (bytes[offset+7] & 0x00ffL);
  }

  /**
   * Both bytes are masked, so the result lies in 0 to 65535, e.g. ff fe gives 65534.
   */
  public static int getUnsignedShort( final byte[] bytes, final int offset ) {
      return ((bytes[offset] & 0xff) << 8) | (bytes[offset+1] & 0xff);
  }
  
  /**
   * The mark limit covers the skipped bytes plus the value read, and the finally block resets even
   * on end of stream, so the stream position never moves; the underlying stream must support mark
   * and reset.
   */
  public static byte peekByte( final DataInputStream is, final int offset ) throws IOException {
      is.mark(offset+1);
      try {
          is.skipBytes(offset);
          return is.readByte();
      } finally {
          is.reset();
      }
  }

  public static long peekLong( final DataInputStream is, final int offset ) throws IOException {
      is.mark(offset+8);
      try {
          is.skipBytes(offset);
          return is.readLong();
      } finally {
          is.reset();
      }
  }

  public static int peekUnsignedShort( final DataInputStream is, final int offset ) throws IOException {
      is.mark(offset+2);
      try {
          is.skipBytes(offset);
          return is.readUnsignedShort();
      } finally {
          is.reset();
      }
  }

  /**
   * Writes the most significant byte first, so getInt at the same offset reads the value back.
   */
  public static void putInt( final byte[] bytes, final int offset, final int val ) {
      bytes[offset] = (byte) (val >>> 24);
      bytes[offset+1] = (byte) (val >>> 16);
      bytes[offset+2] = (byte) (val >>> 8);
      bytes[offset+3] = (byte) val;
  }

  public static void putUnsignedShort( final byte[] bytes, final int offset, final int val ) {
      assert val >= 0 && val <= 0xffff;
      bytes[offset] = (byte) (val >>> 8);
      bytes[offset+1] = (byte) val;
  }

  /**
   * OutputStream.write keeps only the low eight bits of its argument, so each call emits one byte,
   * high byte first.
   */
  public static void writeUnsignedShort( final OutputStream os, final int val ) throws IOException {
      assert val >= 0 && val <= 0xffff;
      os.write((byte) (val >>> 8));
      os.write((byte) val);
  }

  public static void writeInt( final OutputStream os, final int val ) throws IOException {
      os.write((byte) (val >>> 24));
      os.write((byte) (val >>> 16));
      os.write((byte) (val >>> 8));
      os.write((byte) val);
  }

  /**
   * Writes the low {@code length} bytes of {@code val} in big-endian order.
   */
  public static void putLong( final byte[] bytes
                            , final int offset
                            , final long val
                            , final int length )
  {
      assert length >= 1 && length <= 8;
      // The shift starts at the top kept byte, e.g. length 3 and val 0x123456 give s = 16 and
      // write 12 34 56.
      int s = (length - 1) << 3;
      bytes[offset] = (byte) (val >>> s);
      for ( int i = 1 ; i < length ; i++ )   {
          s -= 8;
          bytes[offset+i] = (byte) (val >>> s);
      }
  }

  private Bytes() { }

}
