package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;

/**
 * Maps byte keys to values. The keys are given sorted as signed bytes, each value at its key's
 * index.
 */
public class ByteMap<T> {
	private final byte[] keys;
	private final T[] values;

	public ByteMap(byte[] sortedKeys, T[] values) {
		assert sortedKeys.length == values.length;
		this.keys = sortedKeys;
		this.values = values;
	}

	public T get(byte key) {
		final int i = Arrays.binarySearch(keys, key);
		return i >= 0 ? values[i] : defaultValue(key);
	}

	/** The value of a key that is not in the map: null unless overridden. */
	public T defaultValue(byte key) {
		return null;
	}
}
