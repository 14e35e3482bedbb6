package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.LabelAndValue;

/**
 * A facet result and, per label, the count of the numerator run over the same dimension.
 */
public class RatioFacetResult implements IFacetResult {
	private final FacetResult result;
	private final Map<String, Integer> subSizes = new HashMap<String, Integer>();

	public RatioFacetResult(FacetResult result) {
		this.result = result;
	}

	/**
	 * Takes the numerator's label counts when it is of this result's dimension; ignores it
	 * otherwise.
	 */
	public void addEnrichDataIfValid(FacetResult numerator) {
		if (numerator != null && result.dim.equals(numerator.dim)) {
			for (LabelAndValue labelValue : numerator.labelValues) {
				subSizes.put(labelValue.label, labelValue.value.intValue());
			}
		}
	}

	@Override
	public String dim() {
		return result.dim;
	}

	@Override
	public Number value() {
		return result.value;
	}

	@Override
	public LabelAndValue[] labelValues() {
		return result.labelValues;
	}

	/**
	 * 0 for a label the numerator did not match.
	 */
	@Override
	public int getSubSizeByLabel(String label) {
		Integer size = subSizes.get(label);
		return size != null ? size : 0;
	}
}
