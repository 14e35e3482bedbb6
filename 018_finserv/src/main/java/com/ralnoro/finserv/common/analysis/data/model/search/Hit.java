/*
 * Holds one search hit as HitsJsonParser builds it: index and id come from the hit's text fields,
 * and the source map is null when the hit has no _source.
 */
package com.ralnoro.finserv.common.analysis.data.model.search;

import java.util.Map;

/**
 * One document found: its index, id and returned fields.
 */
public class Hit {
    private final String index;
    private final String id;
    private final Map<String, Object> source;

    public Hit(String index, String id, Map<String, Object> source) {
        this.index = index;
        this.id = id;
        this.source = source;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getSource() {
        return source;
    }
}
