/*
 * Declares facet queries over an index: distinct values of a field with their counts up to a
 * limit, distinct and document counts, numeric minimum and maximum, counts filtered by a search
 * payload within a scope, and how often one value occurs. Implementations come from the facet DAO
 * factories of IndexConfiguration.
 */
package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;

public interface FacetIndexDAO {

	public FieldValuesTreeNode getDistinctValuesAndCounts(String field, int limit) throws IndexException;

	public int getDistinctCount(String field) throws IndexException;

	public int getDocumentCount(String field) throws IndexException;

	public int getDocumentCount() throws IndexException;

	public <T extends Number> T min(String fieldName, Class<T> clazz) throws IndexException;

	public <T extends Number> T max(String fieldName, Class<T> clazz) throws IndexException;

	public FieldValuesTreeNode getFilteredValuesAndCounts(String field, SearchPayloadDTO payload, String[] outputFields,
	        String numeratorQuery, Scope scope, int limit) throws IndexException;

	public <T> int getFrequencyCount(String field, T value);

}
