/*
 * Bulk-loads transaction rows from the database into a read-write facet index and primes the
 * read-only facet index afterwards. execute chooses which fields to include, opens an index
 * session and builds a callback chain from batching to queueing to Lucene enrichment to the index
 * DAO. It then runs the database read through the Lucene configuration and rethrows any captured
 * database error once the queue callback has been queried. The command-line flag tindex and the
 * URI key of the same name choose this action, and updateContext passes that key to the inherited
 * parsing.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.DBTablesOption;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.components.callbacks.QueueCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.enrich.EnricherCallback;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionCallback;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneEnricherCallback;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class TaxoIndexAction extends GRIndexAction {
	
	private static final Logger trace = Logger.getLogger(TaxoIndexAction.class);
	private static final String TAXO_FACET_INDEX = "Taxo. Facet Index";
	private static final String TINDEX = "tindex";
	private static final String SHORT_OPTION = "h";
	/**
	 * Both dao and cfg are shared by every execute call: dao supplies the rows, and cfg supplies
	 * the sizes, the lookback window and the executor.
	 */
	private final TxDAO dao;
	private final LuceneConfiguration cfg;
	/**
	 * Built once in the constructor from typeModel and passed unchanged to each getTransactions
	 * call.
	 */
	private final Map<String, String> ruaAliasMapping;
	private final TypeModel typeModel;
	
	public TaxoIndexAction(IndexSessionFactory sessionFactory, TxDAO aDao,  LuceneConfiguration cfg, TypeModel typeModel) {
		super(sessionFactory);
		this.dao = aDao;
		this.cfg = cfg;
		this.typeModel = typeModel;
		// Registers the table, schema and index-name options that the inherited parsing fills into
		// the ActionContext.
		addOption(new DBTablesOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		ruaAliasMapping = initRUAAliases(typeModel);
	}
	
	@Override
	public Object execute(ActionContext ctx) throws TASException {
		// The value from getDbType is used as the transaction table name in the database query
		// below.
		final String transactionTypeTable = ctx.getDbType();
		// This is a constant true, so the enriching LuceneEnricherCallback constructor with fields
		// and type model is always the one chosen.
		final boolean enrichTask = true;
		IndexSession sess = null;
		
		try {
			// If fields are passed, the enricher only handles those fields
			final Set<String> inclusionFields = ctx.getInclusionFields() != null ? ctx.getInclusionFields()
					: cfg.getIndexType().getRegisteredFieldNames(true);
			// Opened before the try-protected work so the finally block can close it even when
			// building the resource or the callbacks throws.
			sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
			IndexResource<IndexableMap, Serializable> fir = sess.getReadWriteFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);
			final IndexDAO<IndexableMap, Serializable> findexDAO = fir.getIndexDAO();
			// Rows pass through cb, then queueCB, then enrichCB, then indexCB, and finally reach
			// findexDAO, so the batch size and the queue size together bound how much is held in
			// memory.
			final IndexSessionCallback indexCB = new IndexSessionCallback(findexDAO);
			final EnricherCallback enrichCB = enrichTask ? new LuceneEnricherCallback(indexCB, cfg, inclusionFields, typeModel) : new LuceneEnricherCallback(indexCB);
			final QueueCallback queueCB = new QueueCallback(enrichCB, cfg.getQueueSize());		
			final BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), queueCB);
			// getTransactions throws a checked DbException that run() cannot throw, so the
			// Runnable stores it here instead; the final holder can be captured and makes the
			// value visible if cfg runs it on another thread.
			final AtomicReference<DbException> dbError = new AtomicReference<DbException>();
			// actual execution is on the configuration instance
			Runnable dbr = new Runnable() {
				@Override
				public void run() {
					try {
						// the actual execution happens in here.
						dao.getTransactions(cb,
											transactionTypeTable,
											cfg.getTableRowSize(),
											cfg.getLookbackDays(),
											inclusionFields,
											ruaAliasMapping);
					} catch (DbException e) {
						trace.error(e.getLocalizedMessage(), e);
						dbError.set(e);
					} 				
				}
			};
			// queueCB.get() is called only after cfg.execute returns, and the captured error is
			// checked after both.
			cfg.execute(dbr);
			queueCB.get();
			if (dbError.get() != null) {
				// The DbException is rethrown as a TASException, so callers see a database failure
				// the same way as an index failure.
				throw new TASException(dbError.get().getMessage(), dbError.get());
			}
		} catch (IndexException e) {
			trace.error(e.getLocalizedMessage(), e);
			throw new TASException (e.getMessage(), e);
		} finally {
			if (sess != null) {
				sess.close();
			}
		}
		// Results go to the index, not to the caller, so the method returns no value.
		return null;
	}
	
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		// Adds a flag with short name h and long name tindex that takes no argument.
		Option opt = new Option(SHORT_OPTION, TINDEX, false, TAXO_FACET_INDEX);
		return group.addOption(opt);
	}
	
	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line){
		return super.updateContext(ctx, line, TINDEX);
	}
	
	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String body){
		return super.updateContext(ctx, uri, body, TINDEX);
	}
	
	protected LuceneConfiguration getIndexConfiguration() {
		return cfg;
	}
	
	/**
	 * taxonomy index specific prime callback
	 */
	@Override
	public void primeFacetIndex(ActionContext ctx) {
		IndexSession sess = null;
		try {
			sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
			FacetReadableIndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyFacetIndexResource(ctx.getSchemaName(),
																											ctx.getIndexName(),
																		IndexableMap.class);
			FacetIndexDAO idao = ir.getFacetDAO();
			cfg.callOnPrime(idao, ctx.getSchemaName(), ctx.getIndexName());
		} catch (Exception e) {
			trace.warn(e.getMessage(), e);
		} finally {
			if (sess != null) {
				sess.close();
			}
		}
	}

}
