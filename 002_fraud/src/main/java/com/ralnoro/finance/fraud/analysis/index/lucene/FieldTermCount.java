package com.ralnoro.finance.fraud.analysis.index.lucene;

/**
 * The number of distinct terms of one field of an index.
 */
public class FieldTermCount {
    private final String field;
    private final long count;

    public FieldTermCount(String field, long count) {
        this.field = field;
        this.count = count;
    }

    public String getField() {
        return field;
    }

    public long getCount() {
        return count;
    }
}
