package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;

/**
 * A facet (taxonomy) index opened for reading beside its main index.
 */
public abstract class FacetReadableIndexResource<V, PK extends Serializable> extends ReadableIndexResource<V, PK> {

	protected FacetReadableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	public FacetIndexDAO getFacetDAO() {
		return getIndexConfiguration().newFacetTaxoIndexDAO(this, getType());
	}
}
