package com.ralnoro.finance.fraud.analysis.elasticsearch.actions;

import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESEnrichCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ExploreConfigurable;
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Ingests the transaction tables into time-series indices: each run reads the rows of every
 * indexable table written since the last run (as the state file keeps it; the initial look-back
 * on the first run), turns them into documents of the index of their time period, enriches them,
 * indexes them, records the new bounds in the state file and, when retention is on, deletes the
 * indices past it.
 */
public class ESIngestAction<C extends IndexConfiguration & ExploreConfigurable> implements Runnable {
	private static final Logger trace = Logger.getLogger(ESIngestAction.class);
	private static final String DATE_TIME_PATTERN = "YYYY-MM-dd HH:mm:ss.SSSSSS";
	private final IndexSessionFactory factory;
	private final Application app;
	private final C cfg;
	private final Collection<TransactionType> transactionTypes;
	private final File stateFile;

	public ESIngestAction(IndexSessionFactory factory, Application app, C cfg,
			Collection<TransactionType> transactionTypes, File stateFile) {
		this.factory = factory;
		this.app = app;
		this.cfg = cfg;
		this.transactionTypes = transactionTypes;
		this.stateFile = stateFile;
	}

	@Override
	public void run() {
		final RowBounds rbs = initRowBounds();
		// the fields the server registered as indexable
		final Set<String> fields = cfg.getRegistry().getRegisteredFieldNames(true);
		final List<IndexableType> types = initIndexableTypes(rbs, fields);
		if (types.isEmpty()) {
			return;
		}
		ESIndexCallback indexCB = null;
		try {
			indexCB = new ESIndexCallback(factory, cfg, stateFile, rbs, null);
			final QueueCallback queueCB = new QueueCallback(indexCB, cfg.getQueueSize());
			final ESTransformCallback tcb = new ESTransformCallback(rbs, cfg,
					new ESEnrichCallback(queueCB, cfg, fields, app.getTypeModel()));
			cfg.execute(new Runnable() {
				@Override
				public void run() {
					if (cfg.isSingleQueryStrategy()) {
						app.getTxDAO().getTransactionsForAllTypes(types, DATE_TIME_PATTERN, null, null, tcb, true);
						return;
					}
					for (int i = 0; i < types.size(); i++) {
						app.getTxDAO().getTransactionsForAllTypes(Collections.singletonList(types.get(i)),
								DATE_TIME_PATTERN, null, null, tcb, i + 1 == types.size());
					}
				}
			});
			queueCB.get();
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		} finally {
			if (indexCB != null) {
				indexCB.close();
			}
		}
		if (cfg.isPurge()) {
			purge(rbs);
		}
	}

	/**
	 * Deletes the indices older than the retention period before the newest one, keeping at least
	 * the configured number.
	 */
	private void purge(RowBounds rbs) {
		DateTime newest = rbs.getMaxLastExecutionDateTimeFloor(cfg.getTimeSeriesISOPeriodAsPeriod());
		if (newest == null) {
			return;
		}
		String latest = cfg.getIndexName() + "-" + newest.toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss"));
		try (SimpleIndexSession<ESIndexableMap, Serializable> sess = factory.openSimpleWriteSession(null,
				cfg.getIndexName(), ESIndexableMap.class)) {
			IndexResource<ESIndexableMap, Serializable> ir = sess.getReadWriteIndexResource(null, cfg.getIndexName(),
					ESIndexableMap.class);
			ir.purge(latest, cfg.getTimeSeriesRetentionISOPeriodAsPeriod(), cfg.getTimeSeriesRetentionMinToKeep());
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * One type a table: each indexable table once, with its row bound and the fields that are its
	 * columns.
	 */
	private List<IndexableType> initIndexableTypes(RowBounds rbs, Set<String> fields) {
		List<IndexableType> ret = new ArrayList<IndexableType>();
		Set<String> tables = new TreeSet<String>();
		for (TransactionType transactionType : transactionTypes) {
			String table = transactionType.getDbTableName();
			if (table == null || !cfg.isIndexableTable(table) || !tables.add(table)) {
				continue;
			}
			IndexableType itype = new IndexableType(table);
			itype.addRowBound(rbs.get(table));
			ColumnBound cb = new ColumnBound(table);
			cb.setFields(new TreeSet<String>(app.getTypeModel().getTransactionTypeModel().getValidColumns(fields, table)),
					fields, Collections.<String, String> emptyMap());
			itype.addColumnBound(cb);
			ret.add(itype);
		}
		return ret;
	}

	/**
	 * The bounds of the last run from the state file; on the first run each table starts at the
	 * initial look-back before now.
	 */
	@SuppressWarnings("unchecked")
	private RowBounds initRowBounds() {
		if (stateFile.exists() && stateFile.canRead() && stateFile.length() > 0) {
			return new RowBounds(Settings.settingsBuilder().loadFromPath(stateFile.toPath()).build().getAsStructuredMap());
		}
		String start = DateTime.now(DateTimeZone.UTC).minus(cfg.getTimeSeriesInitialLookbackISOPeriodAsPeriod())
				.toString(ISODateTimeFormat.dateTime());
		Map<String, Object> tables = new HashMap<String, Object>();
		for (TransactionType transactionType : transactionTypes) {
			if (transactionType.getDbTableName() != null) {
				Map<String, String> bound = new HashMap<String, String>();
				bound.put(RowBound.LAST_EXECUTION_TIME, start);
				tables.put(transactionType.getDbTableName(), bound);
			}
		}
		return new RowBounds(tables);
	}
}
