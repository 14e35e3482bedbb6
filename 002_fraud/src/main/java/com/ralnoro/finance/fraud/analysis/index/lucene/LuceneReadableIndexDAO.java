package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.Serializable;

/**
 * Reads values from a Lucene index resource.
 */
public class LuceneReadableIndexDAO<V, PK extends Serializable> extends ReadableIndexDAO<V, PK> {

	public LuceneReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type);
	}
}
