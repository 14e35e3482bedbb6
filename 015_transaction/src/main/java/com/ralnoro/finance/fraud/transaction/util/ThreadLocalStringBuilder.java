package com.ralnoro.finance.fraud.transaction.util;

/**
 * One reusable StringBuilder per thread; get() hands it out emptied.
 */
public class ThreadLocalStringBuilder extends ThreadLocal<StringBuilder> {
	@Override
	protected StringBuilder initialValue() {
		return new StringBuilder(100);
	}

	@Override
	public StringBuilder get() {
		final StringBuilder rv = super.get();
		rv.setLength(0);
		return rv;
	}
}
