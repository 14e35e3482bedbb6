package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;

/**
 * Finds values by a long key that a Function derives from each value.
 */
public class LongMap<T> {

	public interface Function<T> {
		long getLongValue(T value);
	}

	private final long[] keys;
	private final Object[] values;

	public LongMap(T[] values, Function<T> fn) {
		final int n = values.length;
		final long[] k = new long[n];
		final Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			k[i] = fn.getLongValue(values[i]);
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Long.compare(k[a], k[b]));
		this.keys = new long[n];
		this.values = new Object[n];
		for (int i = 0; i < n; i++) {
			this.keys[i] = k[order[i]];
			this.values[i] = values[order[i]];
		}
	}

	/** @return null when no value has the key */
	@SuppressWarnings("unchecked")
	public T get(long key) {
		final int i = Arrays.binarySearch(keys, key);
		return i >= 0 ? (T)values[i] : null;
	}
}
