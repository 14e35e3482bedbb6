/*
 * Detects how a stream frames its transactions by trying each length-prefix size and each Encoding
 * until the bytes at the version position name a known MessageAPI. The first match fixes a
 * TransactionCodec, naked or length-prefixed, and a MessageApiEncoding. The resulting MessageCodec
 * hands every later decode to that TransactionCodec.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.codec.CHAR;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class MessageCodec {

	private static final Logger logger = Logger.getLogger(MessageCodec.class);
	private static final Encoding[] encodings = Encoding.values();

	/**
	 * Reads the eight characters at offset i as the segment identifier; used only by the assertion
	 * in sniff.
	 */
	private static String getSegmentId(InputStream istream, int i, Encoding encoding) throws IOException {
		final CHAR fc = (CHAR)FieldCodecs.get(i, "CHAR8.");
		StringBuilder sb = new StringBuilder();
		fc.decodeWide(sb, istream, encoding);
		return sb.toString();
	}

	public static MessageCodec sniff(InputStream istream) throws IOException {
		return sniff(istream, MessageApiEncodingFactory.getDefault());
	}

	public static MessageCodec sniff(InputStream istream, MessageApiEncodingFactory factory) throws IOException {
		StringBuilder sb = new StringBuilder();
		//try to sniff a MessageCodec against each length prefix offset: 0, 2, 4
		for (int i=0; i<=4; i+=2) {
			//the 8 bytes following the segment identifier hold the API version
			final CHAR fc = (CHAR)FieldCodecs.get(i+8, "CHAR8.");
			// Encodings are tried in declaration order, ASCII before EBCDIC at each offset, and
			// the first offset and encoding that parse win.
			for (Encoding encoding : encodings) {
				sb.setLength(0);
				fc.decodeWide(sb, istream, encoding);
				MessageAPI api;
				try {
					// Any RuntimeException, whether from version normalization or from loading the
					// API, counts as no match.
					api = MessageAPI.getMessageAPI(sb.toString());
				} catch (RuntimeException e) {
					//not a known API version in this encoding
					continue;
				}
				// Checked only when assertions are enabled: the SMH identifier must sit at the
				// length-prefix offset.
				assert(api.getSegment(SegmentType.SMH).identifier.equals(getSegmentId(istream,i, encoding)));
				// A match at offset 2 or 4 means a 2- or 4-byte length prefix precedes each
				// transaction; offset 0 means none.
				TransactionCodec transactionCodec = i==0 ?
						TransactionCodec.NAKED
						: new PrependLengthTransactionCodec(LengthCodec.getLengthCodec(i), SegmentCodec.NAKED);
				MessageApiEncoding apie = factory.get(api, encoding);
				logger.info("'"+apie+"' identified" + (i==0 ? "" : " at offset "+i));
				return new MessageCodec(transactionCodec, apie);
			}
		}
		// Reached when no offset and encoding pair yields a valid API version.
		throw new SniffException();
	}

	public static class SniffException extends ProtocolException {
		private static final long serialVersionUID = 1L;
		public SniffException() {
			super("");
		}
	}

	public final TransactionCodec transactionCodec;
	public final MessageApiEncoding apie;

	public MessageCodec(TransactionCodec transactionCodec, MessageApiEncoding apie) {
		assert transactionCodec!=null;
		assert apie!=null;
		this.transactionCodec = transactionCodec;
		this.apie = apie;
	}

	public boolean decode(InputStream istream, Transaction t) throws IOException {
		return transactionCodec.decode(t, istream);
	}
}
