/*
 * Collects one batch of rows for enrichment. add keys each row by its CMX_TRAN_ID and
 * RQO_PROC_UTC_DATETIME values. call hands the keys and rows to LuceneEnricherCallback and returns
 * its map.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One batch of rows to enrich: each row by its transaction's key, filled in place when called.
 */
public class LuceneEnrichCallableTask implements Callable<Map<TransactionUniqueKey, Map<String, ?>>> {
	private final LuceneEnricherCallback enricher;
	private final List<TransactionUniqueKey> uniqueKeys = new ArrayList<TransactionUniqueKey>();
	private final Map<TransactionUniqueKey, Map<String, ?>> dataMap = new LinkedHashMap<TransactionUniqueKey, Map<String, ?>>();

	public LuceneEnrichCallableTask(LuceneEnricherCallback enricher) {
		this.enricher = enricher;
	}

	public void add(Map<String, ?> data) {
		// The id must be a non-null Number, or unboxing throws; the date is only cast, so a null
		// date still makes a key.
		TransactionUniqueKey key = new TransactionUniqueKey()
				.setCmxTranId(((Number) data.get(TransactionUniqueKey.CMX_TRAN_ID)).longValue())
				.setRqoProcUtcDateTime((Date) data.get(TransactionUniqueKey.RQO_PROC_UTC_DATETIME));
		uniqueKeys.add(key);
		// The LinkedHashMap keeps rows in the order added. If two keys compare equal, the map
		// keeps only the later row while the key list holds both.
		dataMap.put(key, data);
	}

	@Override
	public Map<TransactionUniqueKey, Map<String, ?>> call() {
		// Rows are enriched only when the task runs, typically on an executor thread, not when
		// they are added.
		return enricher.execute(uniqueKeys, dataMap);
	}
}
