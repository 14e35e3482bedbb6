package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.joda.time.Period;

/**
 * One named index of a schema, as a back end (Lucene, Elasticsearch) opens and closes it.
 */
public interface IndexResource<V, PK extends Serializable> {

	String getSchemaName();

	String getName();

	IndexResource<V, PK> open() throws IndexException;

	boolean isOpen();

	/**
	 * The DAO over this resource, as the back end's configuration builds it.
	 */
	IndexDAO<V, PK> getIndexDAO();

	void close() throws IndexException;

	default void commit() throws IndexException {
		commit(Collections.<String, String> emptyMap());
	}

	void commit(Map<String, String> userCommitData) throws IndexException;

	/**
	 * Deletes the dated indices of this name past their retention; a back end that does not date
	 * its indices has nothing to purge.
	 */
	default void purge(String lastestConcreteIndexName, Period retentionPeriod, int minimumToKeep)
			throws IndexException {
		throw new UnsupportedOperationException();
	}

	default void purgeAll(Collection<String> indices) throws IndexException {
		throw new UnsupportedOperationException();
	}
}
