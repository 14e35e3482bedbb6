/*
 * Static helpers that read decimal numbers from encoded bytes by comparing raw bytes with the
 * encoding's digit, sign, dot and white-space codes.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;

public class Decode {
  static int decodeInt(byte[] buf, int offset, int w, Encoding encoding)
    throws ParseException {
    int rv = 0;
    int zero = encoding.zero;
    // Accepts only digits, with no sign or blanks; the first other byte throws with its index.
    for (int i=offset,e=i+w;i<e;++i) {
      int b = buf[i];
      int digit = b-zero;
      if (digit<0 || digit>9) throw new ParseException(i);
      rv *= 10;
      rv += digit;
    }
    return rv;
  }
  /**
   * Allows leading and trailing white space, one leading sign, and a dot followed only by zeros;
   * an all-blank field gives 0. Examples: " -12 " gives -12, and "12.00" and "12." both give 12,
   * while "12.50" throws at the 5 and "1 2" throws at the blank.
   */
  static long decodeLong(byte[] buf, int offset, Encoding encoding, int w)          
    throws ParseException {
    int e = offset+w;
    int firstNonWhite = firstNonWhite(buf,encoding,offset,e);
    long rv = 0;
    boolean negative = false;
    int zero = encoding.zero;
    int nine = zero+9;

    for (int i=firstNonWhite;i<e;++i) {
      int b = buf[i];
      if (b>=zero && b<=nine) {
        rv *= 10;
        rv += b-zero;
        continue;
      }
      if (firstNonWhite(buf,encoding,i,e)==e)  // trailing white space is ok
         break;
      if (i==firstNonWhite) {
        if (b==encoding.dash) {
          negative = true;
          continue;
        }
        if (b==encoding.plus)
          continue;
      }

      // After a dot, allow nothing but zeroes.
      if (b==encoding.dot) {
        int x = firstNonWhite(buf,encoding,i+1,e);
        if (x==e) {     // dot by itself or with trailing white space
          // A dot with no digit before it is rejected.
          if (i==firstNonWhite) throw new ParseException(i);
          break;
        }
        while (true) {
          if (++i>=e) break;    // reached end
          if (buf[i]!=zero) break;
        }
        if (firstNonWhite(buf,encoding,i,e)==e) break;
        throw new ParseException(i);
      }
      // Some weird character
      throw new ParseException(i);
    }
    return negative? -rv : rv;
  }
  /**
   * Character form of the blanks-or-one-dot missing test, using a literal space and dot.
   */
  static boolean isBlanksOrDot(CharSequence text) {
    for (int i=0,e=text.length();i<e;++i) {
      int c = text.charAt(i);
      if (c!=' ') {
        if (c!='.') return false;
        while (true) {
          if (++i>=e) return true;
          if (text.charAt(i)!=' ') return false;
        }
      }
    }
    return true;
  }
  static int lastNonWhite(byte[] buf, Encoding encoding, int e) {
    // Find the index of the last non-white byte before index e.
    int i=e;
    // Scans down to index 0, not to a field offset, and returns -1 if every byte is white.
    while (--i>=0)
      if (encoding.isNonWhite(buf[i])) break;
    return i;
  }
  static int firstNonWhite(byte[] buf, Encoding encoding, int offset, int e) {
    // Find the index of the first non-white byte.
    int i;
    // Returns e when the range holds only white bytes.
    for (i=offset;i<e;++i)
      if (encoding.isNonWhite(buf[i])) break;
    return i;
  }
}
