/*
 * Streams one search request as a JSON body with Jackson. The body holds a bool query whose must
 * clause is a query_string for free text, or match_all otherwise. The count flag chosen at
 * construction drops size, _source and aggs, leaving only the query. FVT requests add a range
 * filter on their time field, and nested aggregations are written by recursion through
 * writeAggregations.
 */
package com.ralnoro.finserv.common.analysis.data.api.json.writers;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.queries.FreeTextQuery;
import com.ralnoro.finserv.common.analysis.data.model.queries.QueryVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.joda.time.DateTime;

/**
 * A search request as the JSON body of an Elasticsearch search: the page size, the fields of the
 * documents to return, the query (its text, within the time window of an FVT request) and the
 * aggregations; of a count, the query alone.
 */
public class SearchRequestJsonWriter {
    private static final JsonFactory JSON = new JsonFactory();
    /**
     * Page sizes above this are clamped, so a larger page returns at most 10000 hits.
     */
    private static final long MAX_RESULT_WINDOW = 10000;
    private final SearchRequest request;
    /**
     * When true, only the query object is written.
     */
    private final boolean count;

    public SearchRequestJsonWriter(SearchRequest request) {
        this(request, false);
    }

    public SearchRequestJsonWriter(SearchRequest request, boolean count) {
        this.request = request;
        this.count = count;
    }

    public void write(OutputStream out) throws IOException {
        // The generator writes straight to the caller's stream in UTF-8. It is flushed at the end
        // but never closed, so the stream stays open for the caller.
        JsonGenerator g = JSON.createJsonGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        if (!count) {
            // a node answers no more hits than its result window (index.max_result_window, 10000 by default)
            g.writeNumberField("size", Math.min(request.getPageSize(), MAX_RESULT_WINDOW));
        }
        // An empty field list leaves out _source, so the hits carry their whole documents.
        if (!count && !request.getFields().isEmpty()) {
            g.writeArrayFieldStart("_source");
            for (String field : request.getFields()) {
                g.writeString(field);
            }
            g.writeEndArray();
        }
        g.writeObjectFieldStart("query");
        g.writeObjectFieldStart("bool");
        g.writeArrayFieldStart("must");
        // A null query, or a visitor that yields null text, falls back to match_all.
        String text = request.getQuery() == null ? null : request.getQuery().accept(new QueryVisitor<String>() {
            @Override
            public String visit(FreeTextQuery query) {
                return query.getText();
            }
        });
        if (text != null) {
            g.writeStartObject();
            g.writeObjectFieldStart("query_string");
            g.writeStringField("query", text);
            g.writeEndObject();
            g.writeEndObject();
        } else {
            g.writeStartObject();
            g.writeObjectFieldStart("match_all");
            g.writeEndObject();
            g.writeEndObject();
        }
        g.writeEndArray();
        // The filter array sits beside must inside bool, so the time window narrows the hits
        // without affecting their scores.
        if (request instanceof FVTSearchRequest) {
            writeTimeWindow(g, (FVTSearchRequest) request);
        }
        g.writeEndObject();
        g.writeEndObject();
        // aggs is written as a sibling of query at the top level, and only for a search.
        if (!count && !request.getAggregations().isEmpty()) {
            writeAggregations(g, request.getAggregations());
        }
        g.writeEndObject();
        g.flush();
    }

    private static void writeTimeWindow(JsonGenerator g, FVTSearchRequest fvt) throws IOException {
        // With no time field, or with neither bound set, no filter is written at all. A single
        // bound gives a half-open range.
        if (fvt.getTimeField() == null || (fvt.getStartTime() == null && fvt.getEndTime() == null)) {
            return;
        }
        g.writeArrayFieldStart("filter");
        g.writeStartObject();
        g.writeObjectFieldStart("range");
        // With only a start time, the range on this field holds just gte.
        g.writeObjectFieldStart(fvt.getTimeField());
        writeTime(g, "gte", fvt.getStartTime());
        writeTime(g, "lte", fvt.getEndTime());
        g.writeEndObject();
        g.writeEndObject();
        g.writeEndObject();
        g.writeEndArray();
    }

    private static void writeTime(JsonGenerator g, String bound, DateTime time) throws IOException {
        if (time != null) {
            // Both bounds are inclusive and are written as epoch milliseconds.
            g.writeNumberField(bound, time.getMillis());
        }
    }

    private static void writeAggregations(JsonGenerator g, List<Aggregation> aggregations) throws IOException {
        g.writeObjectFieldStart("aggs");
        for (Aggregation aggregation : aggregations) {
            g.writeObjectFieldStart(aggregation.getName());
            if (aggregation instanceof TermsBucketAggregation) {
                TermsBucketAggregation terms = (TermsBucketAggregation) aggregation;
                g.writeObjectFieldStart("terms");
                // Without an explicit field, the aggregation's name doubles as the field whose
                // terms are counted.
                g.writeStringField("field", terms.getField() != null ? terms.getField() : terms.getName());
                g.writeNumberField("size", terms.getSize());
                g.writeEndObject();
            }
            // Sub-aggregations recurse into a nested aggs object inside this aggregation's object,
            // beside terms.
            if (aggregation instanceof BucketAggregation && !((BucketAggregation) aggregation).getAggregations().isEmpty()) {
                writeAggregations(g, ((BucketAggregation) aggregation).getAggregations());
            }
            // An aggregation that is not a terms aggregation still gets its named object, which
            // stays empty unless it has sub-aggregations.
            g.writeEndObject();
        }
        g.writeEndObject();
    }
}
