/*
 * Indexes transaction data into Elasticsearch through a rule rollup stage, either as one batch
 * pass or one record at a time. The no-argument run reads every allowed transaction type from the
 * DAO on the config's executor and feeds an ESTransformCallback, then RuleRollupCounts, then a
 * queue in front of an ESIndexCallback, and waits on the queue before closing. The streaming path,
 * reached through execute, builds the same chain lazily and keeps it open across calls. A
 * scheduled task shares the lock and stopwatch with the streaming path and closes the index
 * connection once records stop arriving for the quiescent period. Row bounds come from the state
 * file when it has content, otherwise from a lookback from now.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.ColumnBound;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.data.model.RowBound;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexCallback;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.elasticsearch.common.settings.Settings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

public class RuleIndexAction extends AbstractAction implements Runnable,
		Closeable {

	private static final Logger trace = Logger.getLogger(RuleIndexAction.class);

	private final Application app;
	private final RuleIndexConfig cfg;
	private final Collection<TransactionType> transactionTypes;
	private final File stateFile;
	private final RuleIndexModel rulIdxModel;
	private final Set<String> indexableFields;
	private static final String STREAMING_INDEX = "streamIndex";
	private static final String SI = "s";
	/**
	 * Streaming-path index callback, built on the first record and set back to null by close, so
	 * the next record rebuilds it together with startCB.
	 */
	private ESIndexCallback indexCB = null;
	private ESTransformCallback startCB = null;
	/**
	 * Row bounds for the streaming path, loaded once and kept after close, unlike indexCB.
	 */
	private RowBounds rbsState;

	/**
	 * Fair lock shared by run(IndexableMap) and DelayedIndexCloseTask, so the timed close cannot
	 * run while a record is being passed to startCB.
	 */
	private final ReentrantLock re = new ReentrantLock(true);
	/**
	 * Measures silence since the last streaming record: restarted after each record and reset
	 * after a timed close, and while reset it reads 0.
	 */
	private final StopWatch sw = new StopWatch();

	/**
	 * Counts streaming records, failed ones included, since it is incremented in the finally
	 * block; it is only logged.
	 */
	private final AtomicLong processed = new AtomicLong(0L);

	public RuleIndexAction(IndexSessionFactory factory, Application app,
			RuleIndexModel rulIdxModel, RuleIndexConfig cfg,
			Collection<TransactionType> transactionTypes, File stateFile) {
		super(factory);
		this.app = app;
		this.cfg = cfg;
		this.transactionTypes = transactionTypes;
		this.stateFile = stateFile;
		this.rulIdxModel = rulIdxModel;
		this.indexableFields = cfg.getOverideExploreFields();
		trace.info(indexableFields);
		// Checks for quiescence every 30 seconds, starting 1 second after construction.
		cfg.scheduleAtFixedRate(
				new DelayedIndexCloseTask(this, cfg.getQuiescentTime(),
						processed), 1, 30, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		// These locals shadow the rbsState and indexCB fields, so a batch run neither uses nor
		// closes the streaming connection.
		RowBounds rbsState = initRowBounds(transactionTypes);
		ESIndexCallback indexCB = null;
		try {
			final List<IndexableType> indexableTypes = initIndexableTypes(
					transactionTypes, rbsState, indexableFields,
					Collections.<String, String> emptyMap(), cfg);

			// With no allowed table there is nothing to read; the finally block still logs
			// completion.
			if (indexableTypes.isEmpty()) {
				return;
			}

			indexCB = new ESIndexCallback(
					getSessionFactory(IndexSessionFactory.class), cfg,
					stateFile, rbsState, null);
			// The queue sits between the rollup and the indexer, and its get() below is what lets
			// this method wait for indexing to finish.
			QueueCallback queueCB = new QueueCallback(indexCB, 1);
			RuleRollupCounts tfcb = new RuleRollupCounts(cfg, queueCB,
					app.getTypeModel(), rulIdxModel,
					getSessionFactory(IndexSessionFactory.class));
			final ESTransformCallback tcb = new ESTransformCallback(rbsState,
					cfg, tfcb);
			Runnable dbr = new Runnable() {

				@Override
				public void run() {
					ArrayList<IndexableType> singleType = new ArrayList<>(1);
					boolean flushOnFinish = false;
					// Per-type strategy: one DAO query per table, passing flushOnFinish as true
					// only for the last one; the single-query strategy reads all tables in one
					// call with it set to true.
					if (!cfg.isSingleQueryStrategy()) {
						int len = indexableTypes.size();
						for (int i = 0; i < len; i++) {
							IndexableType indexableType = indexableTypes.get(i);

							singleType.clear();
							singleType.add(indexableType);
							if (i + 1 >= len) {
								flushOnFinish = true;
							}
							app.getTxDAO().getTransactionsForAllTypes(
									singleType, "YYYY-MM-dd HH:mm:ss.SSSSSS",
									null, null, tcb, flushOnFinish);
						}
					} else {
						app.getTxDAO().getTransactionsForAllTypes(
								indexableTypes, "YYYY-MM-dd HH:mm:ss.SSSSSS",
								null, null, tcb, true);
					}

				}
			};
			// The DAO reads run on the config's executor while this thread blocks on the queue
			// result.
			cfg.execute(dbr);
			queueCB.get();//block
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
			return;
		} finally {
			// Closed on success and failure alike; null means the failure came before the callback
			// was built.
			if (indexCB != null) {
				indexCB.close();
			}
			trace.info("Completed Streaming Data");
		}
	}

	public void run(IndexableMap data) {

		re.lock();
		try {
			if (this.rbsState == null) {
				this.rbsState = initRowBounds(transactionTypes);
			}

			// Built together with startCB on first use and again after close nulls indexCB; here
			// the rollup feeds the indexer directly with no queue, and the callback gets the rule
			// model instead of row bounds.
			if (indexCB == null) {
				indexCB = new ESIndexCallback(
						getSessionFactory(IndexSessionFactory.class), cfg,
						stateFile, null, this.rulIdxModel);
				RuleRollupCounts tfcb = new RuleRollupCounts(cfg, indexCB,
						app.getTypeModel(), rulIdxModel,
						getSessionFactory(IndexSessionFactory.class));
				startCB = new ESTransformCallback(rbsState, cfg, tfcb);
			}
			this.startCB.callback(data);
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
			return;
		} finally {

			// Restarting the stopwatch after every record, successful or not, marks the start of
			// the silence the close task measures; the time logged below is read right after this
			// restart.
			sw.reset();
			sw.start();
			re.unlock();
			this.processed.incrementAndGet();
			trace.info("Completed Streaming Data:" + sw.getTime() + " id:"
					+ data.id());

		}
	}

	/**
	 * Builds one IndexableType per distinct allowed table, in the order of transactionTypes; a
	 * later type mapping to an already seen table is skipped, so its fields are not merged in.
	 */
	private List<IndexableType> initIndexableTypes(
			Collection<TransactionType> transactionTypes, RowBounds rbsState,
			Set<String> exploreFields, Map<String, String> aliasMap,
			RuleIndexConfig cfg) {
		List<IndexableType> ret = new ArrayList<>();
		Set<String> observedDbTable = new HashSet<>();
		for (TransactionType transactionType : transactionTypes) {
			String acronymn = transactionType.getDbTableName();

			// confirm that this transaction type is allowed
			if (!cfg.isIndexableTable(acronymn)) {
				// skip
				continue;
			}
			if (observedDbTable.contains(acronymn)) {
				continue;
			} else {
				observedDbTable.add(acronymn);
			}

			IndexableType itype = new IndexableType(acronymn);
			// initRowBounds keys every type by its table name, so this lookup matches the bound
			// created or loaded for it.
			RowBound rb = rbsState.get(acronymn);
			itype.addRowBound(rb);

			ColumnBound cb = new ColumnBound(acronymn);

			// TreeSet keeps the valid columns reported by the type model in sorted order.
			Set<String> allowedFields = new TreeSet<>(app.getTypeModel()
					.getTransactionTypeModel()
					.getValidColumns(exploreFields,
							transactionType.getDbTableName()));
			cb.setFields(allowedFields, exploreFields, aliasMap);

			itype.addColumnBound(cb);
			ret.add(itype);
		}
		return ret;
	}

	private RowBounds initRowBounds(Collection<TransactionType> transactionTypes) {
		RowBounds rbsState = null;

		// A missing, unreadable or empty file is treated alike and falls through to the lookback.
		if (this.stateFile.exists() && this.stateFile.canRead()
				&& this.stateFile.length() > 0) {
			Settings.Builder builder = Settings.settingsBuilder().loadFromPath(
					this.stateFile.toPath());
			Settings settings = builder.build();
			// Get a hash map equivalent of the Settings
			Map<String, Object> stateMap = settings.getAsStructuredMap();
			rbsState = new RowBounds(stateMap);
		} else {
			DateTime nowUTC = DateTime.now().toDateTime(DateTimeZone.UTC);
			String lastExecutionTime = nowUTC.toString(ISODateTimeFormat
					.dateTime());

			Period lookbackPeriod = cfg
					.getTimeSeriesInitialLookbackISOPeriodAsPeriod();
			// Example: with lookback PT6H and a run at 12:00 UTC, every table starts from 06:00
			// UTC; a zero period leaves the start at now.
			if (!lookbackPeriod.equals(Period.ZERO)) {
				lastExecutionTime = nowUTC.minus(lookbackPeriod).toString(
						ISODateTimeFormat.dateTime());
			}

			trace.info("Lookback Time is " + lastExecutionTime);
			Map<String, Object> processedDatabaseTable = new HashMap<>();
			// Types sharing a table overwrite the same entry with the same time.
			for (TransactionType transactionType : transactionTypes) {
				Map<String, String> propertyMap = new HashMap<>();
				propertyMap.put("lastExecutionTime", lastExecutionTime);
				processedDatabaseTable.put(transactionType.getDbTableName(),
						propertyMap);
			}
			rbsState = new RowBounds(processedDatabaseTable);
		}
		trace.info("INIT:"
				+ rbsState.toProperties(".", "YYYY-MM-dd HH:mm:ss.SSSSSS"));
		return rbsState;
	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {
		IndexableMap data = ctx.getIndexableMap();
		if (data != null) {
			this.run(data);
		}
		return data;
	}

	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);

		// Adds a no-argument flag -s / --streamIndex; both updateContext overloads hand the same
		// long name to the superclass.
		Option opt = new Option(SI, STREAMING_INDEX, false,
				"Streaming Index");

		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		return super.updateContext(ctx, line, STREAMING_INDEX);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, STREAMING_INDEX);
	}

	@Override
	public void close() throws IOException {
		// Called by the timed task while it holds re; nulling the field makes the next streaming
		// record open a fresh connection.
		if (indexCB != null) {
			trace.info("close index connection: " + indexCB);
			indexCB.close();
			indexCB = null;
		}

	}

	/**
	 * Scheduled by the constructor with this action as the Closeable; it reads the outer lock and
	 * stopwatch directly.
	 */
	private class DelayedIndexCloseTask implements Runnable {

		private final Closeable c;
		private final AtomicLong processed;
		private final long quiescentPeriod;

		public DelayedIndexCloseTask(Closeable c, long quiescentPeriod,
				AtomicLong processed) {
			this.c = c;
			this.processed = processed;
			this.quiescentPeriod = quiescentPeriod;
		}

		@Override
		public void run() {

			re.lock();
			try {
				// The stopwatch reads 0 before the first record and after a reset, so with a
				// positive quiescent period this closes at most once per burst of records.
				// Example: quiescent period 60000, compared as stopwatch milliseconds, and last
				// record 70 seconds ago gives a close on the next tick.
				if (sw.getTime() >= quiescentPeriod) {
					this.c.close();
					sw.reset();
					trace.info("timed task closed connection to index (processed:"
							+ this.processed.get()
							+ ") [silence]" + sw.getTime());

				}

			} catch (IOException e) {
				trace.error(e.getLocalizedMessage(), e);
			} finally {
				re.unlock();
			}
		}

	}
}
