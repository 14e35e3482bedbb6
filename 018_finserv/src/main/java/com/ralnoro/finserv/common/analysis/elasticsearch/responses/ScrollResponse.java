package com.ralnoro.finserv.common.analysis.elasticsearch.responses;

import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;

/**
 * A page of hits from Elasticsearch, with the scroll id that fetches the next one when the search
 * asked for a scroll.
 */
public class ScrollResponse extends SearchResponse {
    private final String scrollId;

    public ScrollResponse(HitsPage hits, String scrollId) {
        super(hits);
        this.scrollId = scrollId;
    }

    public String getScrollId() {
        return scrollId;
    }
}
