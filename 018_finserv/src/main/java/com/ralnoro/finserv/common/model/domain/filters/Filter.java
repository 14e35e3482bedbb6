package com.ralnoro.finserv.common.model.domain.filters;

import java.util.Collection;
import java.util.List;

/**
 * Picks the values that pass.
 */
public interface Filter<T> {
    List<T> apply(Collection<T> values);
}
