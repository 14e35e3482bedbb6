package com.ralnoro.finance.fraud.analysis.components;

import java.util.Collection;

/**
 * Names the indices that are due for deletion, and forgets them once handed out.
 */
public interface PurgeableIndex<T> {

	Collection<T> purgeIndices();
}
