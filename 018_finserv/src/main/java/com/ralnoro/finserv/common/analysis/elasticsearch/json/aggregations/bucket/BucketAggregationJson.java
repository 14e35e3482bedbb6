package com.ralnoro.finserv.common.analysis.elasticsearch.json.aggregations.bucket;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.Aggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.BucketAggregation;
import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The "aggregations" object of a search answer, read as the request's aggregations say: the
 * parser stands on its start and is left on its end.
 */
public final class BucketAggregationJson {

    private BucketAggregationJson() {
    }

    public static Map<String, Aggregation.Result> parseAggregations(List<Aggregation> aggregations, JsonParser jp)
            throws IOException {
        return parse(aggregations, jp.readValueAsTree());
    }

    /**
     * The result of each asked aggregation found in the object; a term comes back as its text.
     */
    private static Map<String, Aggregation.Result> parse(List<Aggregation> aggregations, JsonNode node) {
        Map<String, Aggregation.Result> ret = new LinkedHashMap<String, Aggregation.Result>();
        for (Aggregation aggregation : aggregations) {
            JsonNode result = node.get(aggregation.getName());
            if (result == null || !(aggregation instanceof TermsBucketAggregation)) {
                continue;
            }
            BucketAggregation.Result buckets = new BucketAggregation.Result();
            buckets.setOtherCount(result.path("sum_other_doc_count").asLong());
            for (JsonNode b : result.path("buckets")) {
                TermsBucketAggregation.Bucket bucket = new TermsBucketAggregation.Bucket(b.path("key").asText(),
                        b.path("doc_count").asLong());
                bucket.getSubAggregations().putAll(parse(((TermsBucketAggregation) aggregation).getAggregations(), b));
                buckets.getBuckets().add(bucket);
            }
            ret.put(aggregation.getName(), buckets);
        }
        return ret;
    }
}
