package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Enriches each incoming list of records in parallel batches, then always hands the whole list on
 * to the wrapped result callback. The work is split only when custom fields exist and a positive
 * thread pool size is configured; otherwise records pass straight through.
 */
public class ESEnrichCallback extends EnricherCallback
{
	
	private static final Logger trace = Logger.getLogger( ESEnrichCallback.class );
	
	private final ExploreConfigurable cfg;

	public ESEnrichCallback( ResultCallback<IndexableMap> cb, ExploreConfigurable cfg, Collection<String> fields, TypeModel typeModel) {
		super(cb, cfg.getEnrichmentBulkActions(), fields, typeModel);
		this.cfg = cfg;
	}

	@Override
	public void callback(List<IndexableMap> dataList) {

		if(super.isCustomFieldExists() && cfg.getEnrichmentThreadPoolSize() > 0) {
			// Records fill tasks in order, and a new task starts after every getBatchSize records.
			// With a batch size of 2, five records give tasks of 2, 2 and 1.
			int i = 0; int taskId = 0;
			List<ESEnrichCallableTask> tasks = new ArrayList<>();
			for(IndexableMap idxData: dataList) {
				ESEnrichCallableTask task = taskId < tasks.size() ? tasks.get(taskId) : null;
				if(task == null) {
					task = new ESEnrichCallableTask( this );
					tasks.add( task );
				}
				task.add( idxData );
				
				i++;
				if(i % getBatchSize() == 0) {
					taskId++;
				}
			}
			
			List<Future<Map<TransactionUniqueKey,Map<String,?>>>> futures = null;
			try {
				// invokeAll runs the tasks on the configured pool. The results are discarded; get
				// only waits for each task to finish and surfaces its failure. A failure is logged
				// and does not stop the hand-off below.
				futures = cfg.invokeAll( tasks );
				for(final Future<Map<TransactionUniqueKey,Map<String,?>>> future : futures) {
					future.get();
				}
			} catch (InterruptedException e) {
				trace.warn( e.getLocalizedMessage(), e );
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				trace.error( e.getLocalizedMessage(), e );
			}
				
		}
		
		cb.callback( dataList );
	}

	/**
	 * Lets each task reach the inherited call with its own keys and records.
	 */
	public Map<TransactionUniqueKey, Map<String, ?>> execute(List<TransactionUniqueKey> uniqueKeys, Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
		return super.call(uniqueKeys, dataMap);
	}

}
