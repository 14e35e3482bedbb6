package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;

/**
 * Reads values of one type from an index resource.
 */
public abstract class ReadableIndexDAO<V, PK extends Serializable> {
	private final ReadableIndexResource<V, PK> resource;
	private final Class<V> type;

	protected ReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		this.resource = resource;
		this.type = type;
	}

	public ReadableIndexResource<V, PK> getResource() {
		return resource;
	}

	public Class<V> getType() {
		return type;
	}
}
