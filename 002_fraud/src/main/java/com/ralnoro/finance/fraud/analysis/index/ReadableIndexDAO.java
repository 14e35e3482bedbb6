/*
 * Base of the read-only DAOs. It keeps the resource and value type for subclasses and turns every
 * write into an UnsupportedOperationException. Subclasses supply only readAll, find, count and
 * initMetadata.
 */
package com.ralnoro.finance.fraud.analysis.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Reads values of one type from an index resource; it writes nothing and has nothing to commit.
 */
public abstract class ReadableIndexDAO<V, PK extends Serializable> implements IndexDAO<V, PK> {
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

	@Override
	public PK create(V[] newInstances, String... inputFields) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public void update(String queryField, String queryValue, V value, String... inputFields) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public void update(String queryField, String queryValue, Collection<V> values, String... inputFields) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public void delete(String queryString) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public V read(PK id) {
		// A read by key also throws here, without the read only message; lookups go through find
		// with a query string.
		throw new UnsupportedOperationException();
	}

	/**
	 * Both commits do nothing, so code that commits any DAO, as IndexSessionCallback's flush does,
	 * works on a read-only one too.
	 */
	@Override
	public void commit(Map<String, String> commitUserData) {
	}

	@Override
	public void commit() {
	}
}
