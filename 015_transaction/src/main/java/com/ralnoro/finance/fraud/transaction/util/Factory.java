package com.ralnoro.finance.fraud.transaction.util;

/**
 * Source of instances of T.
 */
public interface Factory<T> {
	T next();
}
