/*
 * Describes which segment types make up an outgoing message, and measures or writes them for a
 * transaction. Fixed instances hold a parsed segment list. The Predefined subclass instead asks
 * the transaction's MessageAPI for the list registered under a SegmentUsage, so the same constant
 * can yield different segments per API. getLength and write both walk that list in order, summing
 * stored segment lengths or the bytes encoded by the given SegmentCodec.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.meta.SegmentUsage;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;

public class MessageContent {
	public static final MessageContent ALL = new Predefined(SegmentUsage.ALL);
	public static final MessageContent ALL_INTERNAL = new Predefined(SegmentUsage.ALL_INTERNAL);
	public static final MessageContent USC = new Predefined(SegmentUsage.USC);
	public static final MessageContent OSE = new Predefined(SegmentUsage.OSE_RULES);
	public static final MessageContent CLIENT = new Predefined(SegmentUsage.ON_DEMAND_RETURN);
	/**
	 * Parsed once from the string, so this list is the same for every API.
	 */
	public static final MessageContent CLIENT_INTERNAL = new MessageContent("SMH YYY RRR RUR SCC");
	public static final MessageContent OBDE = new Predefined(SegmentUsage.OBD_EXIT);
	public static final MessageContent AGS = new Predefined(SegmentUsage.AGE_RULES);
	public static final MessageContent CONSORTIUM = new Predefined(SegmentUsage.CONSORTIUM);
	public static final MessageContent SUM = new Predefined(SegmentUsage.SUMMARIZATION);

	protected final SegmentType[] segmentTypes;

	public MessageContent(String segmentTypes) {
		this.segmentTypes = SegmentType.parseSegmentList(segmentTypes);
	}

	public MessageContent(SegmentType[] segmentTypes) {
		this.segmentTypes = segmentTypes;
	}

	/**
	 * Leaves the list null, so this form only works in subclasses that override
	 * getSegmentTypes(MessageAPI), as Predefined does.
	 */
	MessageContent() {
		segmentTypes = null;
	}

	protected SegmentType[] getSegmentTypes(Transaction txn) {
		return getSegmentTypes(txn.getApi());
	}

	public SegmentType[] getSegmentTypes(MessageAPI api) {
		return segmentTypes;
	}

	/**
	 * Segment types the transaction lacks add 0, because getSegmentLength returns 0 for them.
	 */
	public int getLength(Transaction txn) {
		int len = 0;
		for(final SegmentType seg : getSegmentTypes(txn))
			len += txn.getSegmentLength(seg);
		return len;
	}

	public int write(OutputStream ch, Transaction txn, SegmentCodec segmentCodec) throws IOException {
		int rv = 0;
		for(final SegmentType seg : getSegmentTypes(txn))
			rv += segmentCodec.encode(ch, txn, seg);
		return rv;
	}

	private static final class Predefined extends MessageContent {
		private final SegmentUsage segmentUsage;

		Predefined(SegmentUsage segmentUsage) {
			this.segmentUsage = segmentUsage;
		}

		@Override
		public SegmentType[] getSegmentTypes(MessageAPI api) {
			return api.getMessageSegments(segmentUsage);
		}
	}
}
