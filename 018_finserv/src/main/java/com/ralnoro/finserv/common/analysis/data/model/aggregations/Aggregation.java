package com.ralnoro.finserv.common.analysis.data.model.aggregations;

import com.ralnoro.finserv.common.analysis.data.model.aggregations.bucket.TermsBucketAggregation;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * A named aggregation asked of a search; its result comes back under the same name. In a request
 * body each is an object with its "name"; "type" (default "terms") says which kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = TermsBucketAggregation.class)
@JsonSubTypes({@JsonSubTypes.Type(value = TermsBucketAggregation.class, name = "terms")})
public abstract class Aggregation {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * What the server computed for one aggregation.
     */
    public interface Result {
    }
}
