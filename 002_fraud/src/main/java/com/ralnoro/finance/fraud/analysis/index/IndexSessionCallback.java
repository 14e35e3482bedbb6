package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The end of an indexing pipeline: each row or batch becomes documents of the DAO's index, and a
 * flush commits them.
 */
public class IndexSessionCallback implements ResultCallback<IndexableMap> {
	private static final Logger trace = Logger.getLogger(IndexSessionCallback.class);
	private final IndexDAO<IndexableMap, Serializable> dao;
	/** The first batch that failed; flush reports it once the rows still queued are through. */
	private Exception failure;

	public IndexSessionCallback(IndexDAO<IndexableMap, Serializable> dao) {
		this.dao = dao;
	}

	@Override
	public void callback(IndexableMap data) {
		callback(Collections.singletonList(data));
	}

	@Override
	public void callback(List<IndexableMap> data) {
		try {
			dao.create(data.toArray(new IndexableMap[0]));
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
			if (failure == null) {
				failure = e;
			}
		}
	}

	@Override
	public void flush() {
		try {
			dao.commit();
		} catch (IndexException e) {
			trace.error(e.getLocalizedMessage(), e);
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		if (failure != null) {
			throw new IllegalStateException(failure.getLocalizedMessage(), failure);
		}
	}
}
