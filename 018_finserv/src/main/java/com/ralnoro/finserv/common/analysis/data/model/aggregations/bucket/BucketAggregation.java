/*
 * Models a bucket aggregation both as the request and as its answer. The aggregation holds the
 * sub-aggregations to run inside each bucket, Result holds the returned buckets plus the count
 * left out, and each Bucket maps a sub-aggregation's name to its own Result, so results nest as
 * deeply as the requests do.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An aggregation that splits the documents into buckets, each with the results of the
 * sub-aggregations inside it.
 */
public abstract class BucketAggregation extends Aggregation {
    /**
     * Sub-aggregations computed inside each bucket; setAggregations keeps the list as given.
     */
    private List<Aggregation> aggregations = new ArrayList<Aggregation>();

    public List<Aggregation> getAggregations() {
        return aggregations;
    }

    public void setAggregations(List<Aggregation> aggregations) {
        this.aggregations = aggregations;
    }

    public static class Result implements Aggregation.Result {
        private final List<Bucket> buckets = new ArrayList<Bucket>();
        private long otherCount;

        public List<Bucket> getBuckets() {
            return buckets;
        }

        /** The documents in buckets that were not returned. */
        public long getOtherCount() {
            return otherCount;
        }

        public void setOtherCount(long otherCount) {
            this.otherCount = otherCount;
        }
    }

    public static class Bucket {
        /**
         * Keyed by sub-aggregation name in the order filled; BucketAggregationJson fills it from
         * the same bucket's JSON object.
         */
        private final Map<String, Aggregation.Result> subAggregations = new LinkedHashMap<String, Aggregation.Result>();

        public Map<String, Aggregation.Result> getSubAggregations() {
            return subAggregations;
        }
    }
}
