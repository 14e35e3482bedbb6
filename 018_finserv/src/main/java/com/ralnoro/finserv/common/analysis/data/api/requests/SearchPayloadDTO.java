package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON body of a search or facet request, handed on to the index that answers it: the
 * aggregations to compute.
 */
public class SearchPayloadDTO {
    private List<Aggregation> aggregations = new ArrayList<Aggregation>();

    public List<Aggregation> getAggregations() {
        return aggregations;
    }

    public void setAggregations(List<Aggregation> aggregations) {
        this.aggregations = aggregations;
    }
}
