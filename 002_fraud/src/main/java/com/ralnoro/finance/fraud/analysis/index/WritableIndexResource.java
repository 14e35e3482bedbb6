package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;

/**
 * An index opened for writing, which can also be removed with all its data.
 */
public abstract class WritableIndexResource<V, PK extends Serializable> extends AbstractIndexResource<V, PK> {

	protected WritableIndexResource(String schemaName, String name, IndexConfiguration config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	@Override
	public IndexDAO<V, PK> getIndexDAO() {
		return getIndexConfiguration().newReadWriteIndexDAO(this, getType());
	}

	/**
	 * Removes the index and its data; true if anything was removed.
	 */
	public abstract boolean destroy() throws IndexException;
}
