/*
 * The first count or find opens the one resource through the inherited session getters and caches
 * its DAO for later calls. Because the session records the resource, it is closed with the
 * session.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.Collection;

/**
 * A session on one index: counts and finds go to that index, read-only or read-write as it was
 * opened.
 */
public class SimpleIndexSession<V, PK extends Serializable> extends IndexSession {
	private final String schemaName;
	private final String name;
	private final Class<V> type;
	private final boolean write;
	private IndexDAO<V, PK> dao;

	SimpleIndexSession(IndexConfiguration cfg, String schemaName, String name, Class<V> type, boolean write) {
		super(cfg);
		this.schemaName = schemaName;
		this.name = name;
		this.type = type;
		this.write = write;
	}

	private IndexDAO<V, PK> getIndexDAO() throws IndexException {
		// Nothing is opened until a query runs. After that the same DAO serves every query until
		// close.
		if (dao == null) {
			IndexResource<V, PK> resource = write ? this.<V, PK> getReadWriteIndexResource(schemaName, name, type)
					: this.<V, PK> getReadOnlyIndexResource(schemaName, name, type);
			dao = resource.getIndexDAO();
		}
		return dao;
	}

	public long count(String queryString) throws Exception {
		return getIndexDAO().count(queryString);
	}

	public Collection<V> find(String queryString, String... includeFields) throws Exception {
		return getIndexDAO().find(queryString, includeFields);
	}

	@Override
	public void close() {
		// The cached DAO is dropped before the resources close. A later count or find then opens
		// the index again instead of using a closed one.
		dao = null;
		super.close();
	}
}
