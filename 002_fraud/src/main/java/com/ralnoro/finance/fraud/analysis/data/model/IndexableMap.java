package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.HashMap;

/**
 * A row to be indexed: its column values by name, with the id, type and index it goes in.
 */
public class IndexableMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String index;

    public IndexableMap() {
    }

    /** A copy of the values, id, type and index of another. */
    public IndexableMap(final IndexableMap other) {
        super(other);
        this.id = other.id;
        this.type = other.type;
        this.index = other.index;
    }

    public String id() {
        return id;
    }

    public void id(final String id) {
        this.id = id;
    }

    public String type() {
        return type;
    }

    public void type(final String type) {
        this.type = type;
    }

    public String index() {
        return index;
    }

    public void index(final String index) {
        this.index = index;
    }
}
