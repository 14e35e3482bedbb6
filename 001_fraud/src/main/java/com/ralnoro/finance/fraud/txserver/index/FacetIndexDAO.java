package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

/**
 * Read side of a faceted index. Unlike the other methods, getFrequencyCount declares no
 * IndexException.
 */
public interface FacetIndexDAO {

	public FieldValuesTreeNode getDistinctValuesAndCounts(String field) throws IndexException;

	public int getDistinctCount(String field) throws IndexException;

	public int getDocumentCount(String field) throws IndexException;

	public int getDocumentCount() throws IndexException;

	/**
	 * min and max return the field's extreme value as the requested Number subclass.
	 */
	public <T extends Number> T min(String fieldName, Class<T> clazz) throws IndexException;

	public <T extends Number> T max(String fieldName, Class<T> clazz) throws IndexException;

	public FieldValuesTreeNode getFilteredValuesAndCounts(String field, String[] regex, String groupBy, Scope scope)
	        throws IndexException;

	public <T> int getFrequencyCount(String field, T value);

}
