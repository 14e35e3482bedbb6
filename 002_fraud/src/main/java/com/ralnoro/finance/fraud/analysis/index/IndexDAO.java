/*
 * Defines the contract that both the read-only and the read-write DAOs implement. Writes are keyed
 * by a field/value query, reads and counts take a query string, and commits can carry user data.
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
public interface IndexDAO<V, PK extends Serializable> {

	/**
	 * IndexSessionCallback passes a whole batch here as one array and ignores the returned key.
	 */
	PK create(V[] newInstances, String... inputFields) throws Exception;

	void update(String queryField, String queryValue, V value, String... inputFields) throws Exception;

	void update(String queryField, String queryValue, Collection<V> values, String... inputFields) throws Exception;

	void delete(String queryString) throws Exception;

	V read(PK id);

	Collection<V> readAll(String... includeFields) throws Exception;

	Collection<V> find(String queryString, String... includeFields) throws Exception;

	void commit(Map<String, String> commitUserData) throws IndexException;

	void commit() throws IndexException;

	long count(String queryString) throws Exception;

	/**
	 * The Lucene read-only implementation fills the LuceneIndex passed in and returns that same
	 * object.
	 */
	LuceneIndex initMetadata(LuceneIndex index) throws Exception;
}
