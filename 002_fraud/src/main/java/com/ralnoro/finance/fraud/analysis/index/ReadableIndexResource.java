/*
 * On each getIndexDAO call, asks the back end's configuration for a read-only DAO bound to this
 * resource and its value type.
 */
package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;

/**
 * An index opened for reading.
 */
public abstract class ReadableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {

	protected ReadableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	@Override
	public IndexDAO<V, PK> getIndexDAO() {
		return getIndexConfiguration().newReadOnlyIndexDAO(this, getType());
	}
}
