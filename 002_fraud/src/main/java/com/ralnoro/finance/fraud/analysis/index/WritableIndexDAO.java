/*
 * Base of the read-write DAOs. Unlike the readable base, it implements no IndexDAO method and
 * redeclares each one abstract. It only keeps the writable resource and value type for subclasses.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Writes, reads and counts values of one type in an index resource.
 */
public abstract class WritableIndexDAO<V, PK extends Serializable> implements IndexDAO<V, PK> {
	private final WritableIndexResource<V, PK> resource;
	private final Class<V> type;

	protected WritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		this.resource = resource;
		this.type = type;
	}

	public WritableIndexResource<V, PK> getResource() {
		return resource;
	}

	public Class<V> getType() {
		return type;
	}

	/**
	 * IndexSessionCallback hands a whole batch to create in one call and does not use the returned
	 * key.
	 */
	public abstract PK create(V[] newInstances, String... inputFields) throws Exception;

	public abstract void update(String queryField, String queryValue, V value, String... inputFields)
			throws Exception;

	public abstract void update(String queryField, String queryValue, Collection<V> values, String... inputFields)
			throws Exception;

	public abstract void delete(String queryString) throws Exception;

	public abstract V read(PK id);

	public abstract Collection<V> readAll(String... includeFields) throws Exception;

	public abstract Collection<V> find(String queryString, String... includeFields) throws Exception;

	/**
	 * commit(Map) and commit() are separate abstract methods. IndexSessionCallback's flush calls
	 * the no-argument form after its creates.
	 */
	public abstract void commit(Map<String, String> commitUserData) throws IndexException;

	public abstract void commit() throws IndexException;

	public abstract long count(String queryString) throws Exception;

	public abstract LuceneIndex initMetadata(LuceneIndex index) throws Exception;
}
