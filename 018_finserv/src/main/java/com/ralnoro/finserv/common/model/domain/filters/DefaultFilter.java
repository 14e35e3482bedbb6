/*
 * A filter that keeps every value, returning them in a new list, or null for a null input.
 */
package com.ralnoro.finserv.common.model.domain.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lets every value pass.
 */
public class DefaultFilter<T> implements Filter<T> {
    @Override
    public List<T> apply(final Collection<T> values) {
        return values == null ? null : new ArrayList<T>(values);
    }
}
