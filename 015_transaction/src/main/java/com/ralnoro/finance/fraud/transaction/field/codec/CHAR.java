/*
 * Fixed-width text codec that can also read its field from a stream, mapping each byte through the
 * encoding's decoder table.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CHAR extends TextFieldCodec {
  CHAR(int offset, int w) {
    super(offset,w,/*isDate*/false,/*isTime*/false);
  }
  public void decodeWide(StringBuilder sb, InputStream istream, Encoding encoding)
    throws IOException {
    char[] decoder = encoding.decoder;
    @SuppressWarnings("hiding")
    int offset = this.offset;
    // The mark limit covers the skipped offset plus the field, so reset restores the stream's
    // position; the stream must support mark.
    istream.mark(offset+w);
    try {
      InputStreamUtils.skip(istream,offset);
      for (int i=w;i>0;--i) {
        int b = istream.read();
        // At end of stream read returns -1, which means the field is truncated.
        if (b < 0) {
          throw new EOFException();
        }
        sb.append(decoder[b&0xff]);
      }
    } finally {
      istream.reset();
    }
  }
}
