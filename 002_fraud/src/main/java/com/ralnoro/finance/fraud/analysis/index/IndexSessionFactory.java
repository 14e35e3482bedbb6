/*
 * Opens sessions on one IndexConfiguration. A default session can open any number of resources. A
 * simple session is bound to one schema, index name and value type.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.SessionFactory;

import java.io.Serializable;

/**
 * Opens sessions on the indexes of one back end, as its configuration builds them.
 */
public class IndexSessionFactory extends SessionFactory {

	public IndexSessionFactory(IndexConfiguration config) {
		super(config);
	}

	@Override
	public IndexConfiguration getConfiguration() {
		return (IndexConfiguration) super.getConfiguration();
	}

	public IndexSession openDefaultSession() {
		return new IndexSession(getConfiguration());
	}

	public <V, PK extends Serializable> SimpleIndexSession<V, PK> openSimpleReadSession(String schemaName, String name,
			Class<V> type) {
		// The two simple sessions differ only in the write flag, which picks a read-only or
		// read-write resource when the session first queries.
		return new SimpleIndexSession<V, PK>(getConfiguration(), schemaName, name, type, false);
	}

	public <V, PK extends Serializable> SimpleIndexSession<V, PK> openSimpleWriteSession(String schemaName, String name,
			Class<V> type) {
		return new SimpleIndexSession<V, PK>(getConfiguration(), schemaName, name, type, true);
	}
}
