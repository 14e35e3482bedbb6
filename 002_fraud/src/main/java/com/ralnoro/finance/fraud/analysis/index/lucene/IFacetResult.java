package com.ralnoro.finance.fraud.analysis.index.lucene;

import org.apache.lucene.facet.LabelAndValue;

/**
 * The counts of one facet dimension, with the part of each label's count that a second query
 * (the numerator of a ratio) also matched.
 */
public interface IFacetResult {

	String dim();

	Number value();

	LabelAndValue[] labelValues();

	int getSubSizeByLabel(String label);
}
