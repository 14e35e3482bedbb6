/*
 * Adds the field to group by and how many buckets to return, and a bucket type that carries each
 * returned term with its document count.
 */
package com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket;

/**
 * One bucket per value of a field: the most frequent size values, each with its document count.
 */
public class TermsBucketAggregation extends BucketAggregation {
    private String field;
    /**
     * Ten buckets unless set; FVTSearchRequest.Builder casts a long size to int here, so a value
     * above the int range wraps.
     */
    private int size = 10;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public static class Bucket extends BucketAggregation.Bucket {
        /**
         * An Object, but BucketAggregationJson passes the key's text, so a numeric key arrives as
         * a String.
         */
        private final Object term;
        private final long hitCount;

        public Bucket(Object term, long hitCount) {
            this.term = term;
            this.hitCount = hitCount;
        }

        public Object getTerm() {
            return term;
        }

        public long getHitCount() {
            return hitCount;
        }
    }
}
