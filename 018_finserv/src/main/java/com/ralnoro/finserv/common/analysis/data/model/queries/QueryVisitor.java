package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Turns each kind of query into a T.
 */
public interface QueryVisitor<T> {

    T visit(FreeTextQuery query);
}
