package com.ralnoro.finance.fraud.analysis.index.stream;

/**
 * A named part of an index that counts and facets can be limited to.
 */
public interface Window {

	String getName();
}
