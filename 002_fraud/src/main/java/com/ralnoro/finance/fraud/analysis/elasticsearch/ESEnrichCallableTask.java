/*
 * Collects one batch of records for enrichment and, when run, passes the batch's keys and records
 * to the owning ESEnrichCallback. add must be called for every record before call, which hands
 * both collections to execute and returns its result.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ESEnrichCallableTask implements Callable<Map<TransactionUniqueKey, Map<String, ?>>> {
	
	private static final Logger trace = Logger.getLogger( ESEnrichCallableTask.class );

	private final Map<TransactionUniqueKey, Map<String, ?>> dataMap = new HashMap<>();
	private final List<TransactionUniqueKey> uniqueKeys = new ArrayList<>();
	private ESEnrichCallback cb;

	
	public ESEnrichCallableTask( ESEnrichCallback cb ) {
		this.cb = cb;
	}
	
	@Override
	public Map<TransactionUniqueKey, Map<String, ?>> call() throws Exception {
		Map<TransactionUniqueKey, Map<String, ?>> ret = null;
		ret = this.cb.execute( uniqueKeys, dataMap );
		return ret;
	}

	/**
	 * The record map is keyed by a key built from the id alone. The key list gets a separately
	 * built key that also carries the record type as its partition key.
	 */
	public void add(IndexableMap idxData) {
		String partitionKey = idxData.type();
		
		TransactionUniqueKey uKey = TransactionUniqueKey.valueOf( idxData.id() );
		this.dataMap.put( uKey, idxData );
		
		TransactionUniqueKey uKeyWP = TransactionUniqueKey.valueOf( idxData.id() );
		uKeyWP.setPartitionKey( partitionKey );
		this.uniqueKeys.add( uKeyWP );
		
	}

}
