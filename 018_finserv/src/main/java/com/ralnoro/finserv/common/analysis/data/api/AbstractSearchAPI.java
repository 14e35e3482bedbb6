/*
 * Declares the searches an analysis store must answer, plus term counts per field. The searches
 * are overloaded by request type, so generic, FVT and TAS requests each reach their own
 * implementation. Subclasses that build request URIs chain appendAttributeDelim, passing each
 * returned flag into the next call.
 */
package com.ralnoro.finserv.common.analysis.data.api;

import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.api.responses.SearchResponse;
import com.ralnoro.finserv.common.analysis.tas.requests.FieldCountRequest;
import com.ralnoro.finserv.common.analysis.tas.requests.TASSearchRequest;
import com.ralnoro.finserv.common.analysis.tas.responses.FieldCountResponse;
import com.ralnoro.finserv.common.analysis.tas.responses.TASSearchResponse;

/**
 * The searches an analysis store answers.
 */
public abstract class AbstractSearchAPI {

    public abstract SearchResponse search(SearchRequest request);

    public abstract FVTResponse count(FVTSearchRequest request);

    public abstract FVTResponse search(FVTSearchRequest request);

    public abstract TASSearchResponse aggregate(TASSearchRequest request);

    public abstract TASSearchResponse search(TASSearchRequest request);

    public abstract FieldCountResponse fieldCounts(FieldCountRequest request);

    /**
     * Appends "?" before the first parameter of a URI and "&" before the others; the next one is
     * never the first.
     */
    protected boolean appendAttributeDelim(boolean firstAttribute, StringBuilder builder) {
        // Starting with true, three calls append ?, & and &, which gives a=1, b=2 and c=3 joined
        // as ?a=1&b=2&c=3 once the parameters follow.
        builder.append(firstAttribute ? '?' : '&');
        return false;
    }
}
