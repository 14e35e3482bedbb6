package com.ralnoro.finance.fraud.analysis.index.lucene;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * The number of distinct terms of one field of an index ("termName", "termCount", as the field
 * counts of the REST API read them).
 */
@JsonPropertyOrder({"termName", "termCount"})
public class FieldTermCount {
    private final String field;
    private final long count;

    public FieldTermCount(String field, long count) {
        this.field = field;
        this.count = count;
    }

    public String getTermName() {
        return field;
    }

    public long getTermCount() {
        return count;
    }
}
