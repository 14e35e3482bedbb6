package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;

/**
 * A facet (taxonomy) index opened for writing beside its main index.
 */
public abstract class FacetWritableIndexResource<V, PK extends Serializable> extends WritableIndexResource<V, PK> {

	protected FacetWritableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}
}
