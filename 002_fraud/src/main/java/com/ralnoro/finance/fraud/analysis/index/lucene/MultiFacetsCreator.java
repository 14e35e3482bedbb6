package com.ralnoro.finance.fraud.analysis.index.lucene;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.Query;

/**
 * Creates the facet counts of several fields over one search.
 */
public class MultiFacetsCreator {

    /**
     * What every field's facet counts share: the collected hits, the query that may skip
     * documents fast, and a value source that overrides the field's own doc values when set.
     */
    public static class MultiFacetsParams {
        public FacetsCollector fc;
        public Query query;
        public ValueSource vs;
    }
}
