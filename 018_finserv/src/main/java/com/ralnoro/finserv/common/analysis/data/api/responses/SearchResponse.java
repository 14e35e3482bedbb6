package com.ralnoro.finserv.common.analysis.data.api.responses;

import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.search.HitsPage;

/**
 * The documents a search found: one page of hits and their total.
 */
public class SearchResponse {
    private final HitsPage hits;

    public SearchResponse(HitsPage hits) {
        this.hits = hits;
    }

    public static SearchResponse generateEmptyResponse(SearchRequest request) {
        return new SearchResponse(new HitsPage(0));
    }

    public HitsPage getHits() {
        return hits;
    }
}
