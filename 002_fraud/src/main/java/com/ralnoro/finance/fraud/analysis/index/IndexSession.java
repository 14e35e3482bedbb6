/*
 * Builds each resource through the back end's IndexConfiguration, records it, then opens it. All
 * recorded resources close together when the session closes. Sessions come only from code in this
 * package, such as IndexSessionFactory, and suit try-with-resources.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Hands out opened index resources and closes all of them when it is closed.
 */
public class IndexSession implements AutoCloseable {
	private static final Logger trace = Logger.getLogger(IndexSession.class);
	private final IndexConfiguration cfg;
	/**
	 * Every resource opened through this session, oldest first; close walks the list backwards.
	 */
	private final List<IndexResource<?, ?>> resources = new ArrayList<IndexResource<?, ?>>();

	IndexSession(IndexConfiguration cfg) {
		this.cfg = cfg;
	}

	private <R extends IndexResource<?, ?>> R open(R resource) throws IndexException {
		// The resource is recorded before open, so one whose open throws is still closed later by
		// close().
		resources.add(resource);
		resource.open();
		return resource;
	}

	public <V, PK extends Serializable> IndexResource<V, PK> getReadOnlyIndexResource(String schemaName, String name,
			Class<V> type) throws IndexException {
		// Each call opens a new resource, so asking twice for the same index opens it twice and
		// records both.
		return open(cfg.<V, PK> newReadableResource(schemaName, name, type));
	}

	public <V, PK extends Serializable> IndexResource<V, PK> getReadWriteIndexResource(String schemaName, String name,
			Class<V> type) throws IndexException {
		return open(cfg.<V, PK> newWritableResource(schemaName, name, type));
	}

	public <V, PK extends Serializable> FacetReadableIndexResource<V, PK> getReadOnlyFacetIndexResource(String schemaName,
			String name, Class<V> type) throws IndexException {
		return open(cfg.<V, PK> newTaxoReadableResource(schemaName, name, type));
	}

	public <V, PK extends Serializable> IndexResource<V, PK> getReadWriteFacetIndexResource(String schemaName,
			String name, Class<V> type) throws IndexException {
		return open(cfg.<V, PK> newTaxoWritableResource(schemaName, name, type));
	}

	/**
	 * Closes every resource handed out, newest first; a failure is logged and the rest still close.
	 */
	@Override
	public void close() {
		for (int i = resources.size() - 1; i >= 0; i--) {
			try {
				resources.get(i).close();
			} catch (IndexException e) {
				trace.error(e.getLocalizedMessage(), e);
			}
		}
		// Clearing the list makes a second close do nothing instead of closing the same resources
		// again.
		resources.clear();
	}
}
