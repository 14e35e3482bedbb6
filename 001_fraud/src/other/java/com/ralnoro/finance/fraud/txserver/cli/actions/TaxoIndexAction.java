/*
 * Builds a facet index from database rows. Rows for the context's transaction table flow from the
 * DAO into a batching callback, then a bounded queue callback, then a callback that writes through
 * the facet index DAO of a read-write resource. The database read runs through the configuration's
 * execute, and the action waits on the queue before closing the session. The -h / --tindex switch
 * selects it.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.BatchResultCallback;
import com.ralnoro.finance.fraud.txserver.common.IndexSessionCallback;
import com.ralnoro.finance.fraud.txserver.common.QueueCallback;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexConfiguration;
import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSession;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;

import java.io.Serializable;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class TaxoIndexAction extends AbstractAction {

	private final static Logger trace = Logger.getLogger(TaxoIndexAction.class);

	private static final String TAXO_FACET_INDEX = "Taxo. Facet Index";
	private static final String TINDEX = "tindex";
	private static final String H = "h";
	private final TxDAO dao;
	private final LuceneConfiguration cfg;

	public TaxoIndexAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;
		addOption(new DBTablesOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		final String transactionTypeTable = ctx.getDbType();
		IndexSession sess = null;
		try {
			// Default session. It is closed in finally, either after the queue wait or on failure.
			sess = getIndexSessionFactory().openDefaultSession();
			IndexResource<IndexableFieldMap, Serializable> fir = sess.getReadWriteFacetIndexResource(ctx.getSchemaName(),
					ctx.getIndexName(), IndexableFieldMap.class);

			IndexDAO<IndexableFieldMap, Serializable> findexDAO = fir.getIndexDAO();
			// The chain is built from the writer outward: the index writer, then the queue sized
			// by getQueueSize, then batches of getBatchSize rows that feed the queue.
			IndexSessionCallback indexCB = new IndexSessionCallback(findexDAO);
			
			QueueCallback queueCB = new QueueCallback(indexCB, cfg.getQueueSize());
			final BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), queueCB);
			// Final locals, so that the anonymous Runnable can capture them.
			final Set<String> inclusionFields = ctx.getInclusionFields();
			// The Runnable cannot throw the checked DbException, so the exception is handed back
			// through this reference, which can be read from another thread.
			final AtomicReference<DbException> dbError = new AtomicReference<DbException>();
			
			Runnable dbr = new Runnable() {
				@Override
				public void run() {
					try {
						// A DbException here is logged and kept so that execute can report it.
						dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(), inclusionFields);
					} catch (DbException e) {
						trace.error(e.getLocalizedMessage(),e);
						dbError.set(e);
					}
				}
			};
			// The read parameters are the configuration's row size and look-back days, plus the
			// inclusion fields from the context.
			cfg.execute(dbr);
			// Blocks until the queue callback returns; only then is the stored database error
			// checked.
			queueCB.get(); // finished yet?
			// A stored database error becomes a TASException after the wait.
			if (dbError.get() != null)
				throw new TASException(dbError.get().getMessage(), dbError.get());
			
		} catch (IndexException e) {
			trace.error(e.getLocalizedMessage(),e);
			throw new TASException(e.getMessage(), e);
		} finally {
			if (sess != null)
				sess.close();
		}
		// Success returns null; the results are written to the index.
		return null;
	}

	@Override
	protected OptionGroup initOptionGroups(OptionGroup group) {
		// The switch is added to the passed group directly, without calling the base method.
		Option opt = new Option(H, TINDEX, false, TAXO_FACET_INDEX);
		return group.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		return super.updateContext(ctx, line, TINDEX);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, TINDEX);
	}

	protected IndexConfiguration getIndexConfiguration() {
		return this.cfg;
	}

}
