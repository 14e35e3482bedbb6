package com.ralnoro.finance.fraud.transaction.field.codec;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Utf8;

import java.util.Arrays;

/**
 * Text is stored as UTF-8 bytes whatever the record encoding, right-padded with spaces to w bytes.
 */
public class UTF8X extends TextFieldCodec {

    /**
     * If the last kept byte belongs to a UTF-8 sequence that would be cut off at maxNumBytes, the bytes of
     * that partial character are replaced with spaces, so the truncated bytes decode without errors.
     * @param bytes The bytes
     * @param maxNumBytes The number of bytes that are kept
     */
    public static final void ensureFinalCharacterNotSplit(byte[] bytes, int maxNumBytes) {
        // maxNumBytes must be 1..bytes.length. E.g. "ab€" (61 62 E2 82 AC) cut to 4: the lead byte
        // E2 needs 3 bytes but only 2 fit, so bytes 2-3 become spaces.
        final int p = maxNumBytes-1;
        if ((bytes[p] & 0x80) != 0) {
            for (int q = p; q >= 0; q--) {
                if ((bytes[q] & 0xC0) != 0) {
                  int nOnes = 0;
                  int bq = bytes[q];
                  while ((bq & 0x80) != 0) {
                      bq = (bq << 1) & 0xfe;
                      nOnes++;
                  }
                  if (q + nOnes > maxNumBytes) {
                      // character is split: blank out its remaining bytes
                      while (q <= p) {
                          bytes[q++] = ' ';
                      }
                  }

                }
            }
        }
    }

    UTF8X(int offset, int w) {
        super(offset, w, false, false);
    }

    @Override
    public void decodeTrim(StringBuilder sb, byte[] buf, Encoding encoding, TransactionContext ctx) {
        int sp = ' ';
        // Trailing spaces are dropped; an all-space field appends nothing.
        for (int e = offset + w - 1; e >= offset; e--) {
            if (buf[e] != sp ) {
                int len = (e - offset) + 1;
                sb.append(new String(buf, offset, len, Utf8.charset));
                return;
            }
        }
    }

    @Override
    public void encodeText(CharSequence value, byte[] buffer, Encoding encoding, TransactionContext ctx) {
        byte[] b = value.toString().getBytes(Utf8.charset);
        int blen = b.length;
        // Longer values are cut at w bytes on a character boundary; shorter ones are space-padded.
        if (blen > w) {
            ensureFinalCharacterNotSplit(b, w);
            System.arraycopy(b, 0, buffer, offset, w);
        }
        else {
            System.arraycopy(b, 0, buffer, offset, blen);
            Arrays.fill(buffer, offset + blen, offset + w, (byte) ' ');
        }
    }

    @Override
    public void initialize(byte[] buf, Encoding encoding) {
        // 32 is the same space padding that encodeText uses, so an initialized field decodes to
        // empty text.
        Arrays.fill(buf, offset, offset + w, (byte) 32);
    }


}
