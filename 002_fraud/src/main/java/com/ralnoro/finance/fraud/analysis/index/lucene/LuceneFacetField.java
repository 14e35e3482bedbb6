/*
 * Non-instantiable holder for the FacetType enum, which names the four facet field kinds.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

public class LuceneFacetField {

	private LuceneFacetField() {
		// not instantiable
	}

	static enum FacetType {
		TAXO_FACET_FIELD, SORTED_FACET_FIELD, DOCVALUE_FACET_FIELD, TAXO_DOCVALUE_FACET_FIELD
	};

}
