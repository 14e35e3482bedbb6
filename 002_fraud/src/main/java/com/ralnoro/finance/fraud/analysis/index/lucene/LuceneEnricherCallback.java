/*
 * Enriches batches of IndexableMap records on the configuration's thread pool, then hands the
 * records on to the wrapped result callback. callback(List) splits the incoming list into
 * LuceneEnrichCallableTask objects of getBatchSize() records each, and every task holds a
 * reference back to this callback. The tasks run through cfg.invokeAll, and the method waits on
 * every future before the whole list goes to cb. Tasks reach the inherited call logic through
 * execute.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class LuceneEnricherCallback extends EnricherCallback {
    private final static Logger trace = Logger
            .getLogger(LuceneEnricherCallback.class);
    private final LuceneConfiguration cfg;

    public LuceneEnricherCallback(ResultCallback<IndexableMap> cb) {
        super(cb);
        this.cfg = null;
    }

    public LuceneEnricherCallback(ResultCallback<IndexableMap> cb,
            LuceneConfiguration cfg, Collection<String> fields,
            TypeModel typeModel) {
        super(cb, cfg.getEnrichmentBatchSize(), fields, typeModel);
        this.cfg = cfg;
    }

    @Override
    public void callback(IndexableMap data) {
        // A single record is wrapped in a one-element list so that it goes through the same
        // batching path.
        callback(Arrays.asList(data));
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        // Enrichment runs only when custom fields exist, the pool size is positive and the batch
        // size is positive; otherwise the list passes straight to cb unchanged.
        if (isCustomFieldExists()
                && cfg.getEnrichmentThreadPoolSize() > 0
                && getBatchSize() > 0) {
            int i = 0;
            int taskId = 0;
            List<LuceneEnrichCallableTask> tasks = new ArrayList<LuceneEnrichCallableTask>();
            for (Map<String, ?> data : dataList) {
                // taskId can run one past the end of tasks, and that is when a new task gets
                // created. With a batch size of 3 and 7 records, taskId moves on after records 3
                // and 6, giving tasks of 3, 3 and 1 records.
                LuceneEnrichCallableTask task = ((taskId < tasks.size()) ? tasks
                        .get(taskId) : null);
                if (task == null) {
                    task = new LuceneEnrichCallableTask(this);
                    tasks.add(task);
                }
                task.add(data);
                ++i;
                if ((i % getBatchSize()) == 0)
                    ++taskId;

            }
            List<Future<Map<TransactionUniqueKey, Map<String, ?>>>> futures = null;
            try {
                futures = cfg.invokeAll(tasks);
                // Waiting on each future makes every task finish before the list is forwarded; the
                // returned maps are not read here.
                for (Future<Map<TransactionUniqueKey, Map<String, ?>>> future : futures)
                    future.get();

            } catch (InterruptedException e) {
                trace.warn(e.getLocalizedMessage(), e);
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown, so that callers can still see it.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // When a task fails, the error is logged and the remaining futures are not
                // awaited, but the list is still forwarded below.
                trace.error(e.getLocalizedMessage(), e);
            }
        }
        cb.callback(dataList);
    }

    public Map<TransactionUniqueKey, Map<String, ?>> execute(
            List<TransactionUniqueKey> uniqueKeys,
            Map<TransactionUniqueKey, Map<String, ?>> dataMap) {
        // Gives the enrich tasks a public entry point to the inherited call, which takes the
        // batch's keys and records.
        return super.call(uniqueKeys, dataMap);
    }

}
