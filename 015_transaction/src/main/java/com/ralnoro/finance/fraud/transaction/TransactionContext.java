package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.Calendar;

/**
 * Per-transaction working state: the byte array factory segments come from, and a scratch
 * StringBuilder and Calendar that the codecs reuse instead of allocating.
 */
public class TransactionContext extends ValidationContext {

	public static double defaultMinimumValidAbsoluteDoubleValue = 0.001;
	public static double defaultMaximumValidAbsoluteDoubleValue = 10000000000d;

	public ByteArrayFactory byteArrayFactory = ByteArrayFactory.ALLOCATING;
	private final StringBuilder stringBuilder = new StringBuilder(100);
	private final Calendar calendar = Calendar.getInstance(Utils.UTC);

	public TransactionContext() {
		minimumValidAbsoluteDoubleValue = defaultMinimumValidAbsoluteDoubleValue;
		maximumValidAbsoluteDoubleValue = defaultMaximumValidAbsoluteDoubleValue;
	}

	/** The shared builder, emptied. */
	public StringBuilder getStringBuilder() {
		stringBuilder.setLength(0);
		return stringBuilder;
	}

	/** The shared UTC calendar, cleared to 1970-01-01 00:00:00.000. */
	public Calendar getCalendar() {
		calendar.clear();
		return calendar;
	}

	public static class Factory implements com.ralnoro.finance.fraud.transaction.util.Factory<TransactionContext> {
		@Override
		public TransactionContext next() {
			return new TransactionContext();
		}
	}
}
