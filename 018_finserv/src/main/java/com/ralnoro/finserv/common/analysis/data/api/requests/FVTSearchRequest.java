package com.ralnoro.finserv.common.analysis.data.api.requests;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQuery;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

/**
 * A search whose answer is a field values tree: counts per value of the aggregated fields, and the
 * keys of the documents found, within a time window of a date field.
 */
public class FVTSearchRequest extends SearchRequest {
    private String timeField;
    private DateTime startTime;
    private DateTime endTime;
    private DateTime timeOffset;
    private String timePeriod;

    public String getTimeField() {
        return timeField;
    }

    /** The window's start; null leaves it open. */
    public DateTime getStartTime() {
        return startTime;
    }

    /** The window's end; null leaves it open. */
    public DateTime getEndTime() {
        return endTime;
    }

    public DateTime getTimeOffset() {
        return timeOffset;
    }

    public String getTimePeriod() {
        return timePeriod;
    }

    public static class Builder {
        private final FVTSearchRequest request = new FVTSearchRequest();

        public FVTSearchRequest build() {
            return request;
        }

        public Builder setQueryString(String queryStr) {
            request.setQuery(new FreeTextQuery(queryStr, true));
            return this;
        }

        /**
         * The query, within [start, end] of the date field.
         */
        public Builder setQueryString(String queryStr, String timeField, DateTime start, DateTime end) {
            request.timeField = timeField;
            request.startTime = start;
            request.endTime = end;
            return setQueryString(queryStr);
        }

        public Builder setTimeOffset(DateTime timeOffset) {
            request.timeOffset = timeOffset;
            return this;
        }

        public Builder setTimePeriod(String timePeriod) {
            request.timePeriod = timePeriod;
            return this;
        }

        public Builder setName(String name) {
            request.setName(name);
            return this;
        }

        public Builder setCSVFields(String fieldStr) {
            request.setFields(StringUtils.commaDelimitedListToSet(fieldStr));
            return this;
        }

        public Builder setPageSize(long pageSize) {
            request.setPageSize(pageSize);
            return this;
        }

        public Builder setSchema(String schemaName) {
            request.setSchemaName(schemaName);
            return this;
        }

        /**
         * A terms aggregation of up to size values for each field of the list, each counting
         * within it the values of the extra field when one is given.
         */
        public Builder setTermAggregationsFromCSVField(long size, String fieldStr, String extraField) {
            List<Aggregation> aggregations = new ArrayList<Aggregation>();
            for (String field : StringUtils.commaDelimitedListToSet(fieldStr)) {
                TermsBucketAggregation terms = new TermsBucketAggregation();
                terms.setName(field);
                terms.setSize((int) size);
                if (extraField != null) {
                    TermsBucketAggregation extra = new TermsBucketAggregation();
                    extra.setName(extraField);
                    terms.getAggregations().add(extra);
                }
                aggregations.add(terms);
            }
            return setAggregations(aggregations);
        }

        public Builder setAggregations(List<Aggregation> aggregations) {
            request.setAggregations(aggregations);
            return this;
        }
    }
}
