/*
 * Holds the parts of a search as mutable state that builders such as FVTSearchRequest.Builder fill
 * through the setters and that other code reads back. The name and aggregations setters turn null
 * into an empty value, so those two getters never return null, while the schema name and query
 * start as null and the fields are stored as given.
 */
package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.queries.Query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A search of the indices of a schema ("schema-*"): a query, the fields to return, the page size
 * and the aggregations to compute.
 */
public class SearchRequest {
    /**
     * Empty rather than null, so callers can use the name without a null check; setName keeps that
     * rule.
     */
    private String name = "";
    private String schemaName;
    private Query query;
    /**
     * Insertion-ordered, so fields come back in the order added; setFields replaces the whole set.
     */
    private Set<String> fields = new LinkedHashSet<String>();
    /**
     * Ten hits per page unless set; any value is stored as given.
     */
    private long pageSize = 10;
    private List<Aggregation> aggregations = new ArrayList<Aggregation>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Set<String> getFields() {
        return fields;
    }

    public void setFields(Set<String> fields) {
        this.fields = fields;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public List<Aggregation> getAggregations() {
        return aggregations;
    }

    public void setAggregations(List<Aggregation> aggregations) {
        // A null list becomes a new empty one, so getAggregations can be iterated without a check;
        // a given list is kept as is, so later changes to it show here.
        this.aggregations = aggregations == null ? new ArrayList<Aggregation>() : aggregations;
    }
}
