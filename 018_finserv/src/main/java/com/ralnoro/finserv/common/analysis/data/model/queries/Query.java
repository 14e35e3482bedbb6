package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * A query of a search request, turned into a server's form by a visitor.
 */
public abstract class Query {

    public abstract <T> T accept(QueryVisitor<T> visitor);
}
