package com.ralnoro.finserv.common.analysis.data.model.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the documents a search found, and how many it found in all.
 */
public class HitsPage {
    private final long totalHits;
    private final List<Hit> hits = new ArrayList<Hit>();

    public HitsPage(long totalHits) {
        this.totalHits = totalHits;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public List<Hit> getHits() {
        return hits;
    }
}
