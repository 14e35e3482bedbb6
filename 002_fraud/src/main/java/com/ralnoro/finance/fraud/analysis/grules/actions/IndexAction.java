/*
 * Reads transaction rows for the table named in the context and writes them, enriched, into a
 * read-write index, under the -i/--index switch. execute builds a chain of callbacks: rows go in
 * batches to a BatchResultCallback, then through a QueueCallback to the Lucene enricher, and
 * finally to an IndexSessionCallback that writes through the index DAO. The database read runs as
 * a Runnable handed to the configuration, and execute then calls queueCB.get before checking for a
 * stored database error. primeFacetIndex separately opens a read-only resource to prime a
 * doc-value facet index.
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
import com.ralnoro.finance.fraud.analysis.index.IndexConfiguration;
import com.ralnoro.finance.fraud.analysis.index.IndexDAO;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionCallback;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneEnricherCallback;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;
import com.ralnoro.finserv.common.model.domain.TypeModel;

import java.io.Serializable;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

/**
 * Index Action
 */
public class IndexAction extends GRIndexAction {


    private static final Logger trace = Logger.getLogger(IndexAction.class);
    private static final String INDEX_DATA = "Index Data";
    private static final String INDEX = "index";
    private static final String I = "i";

    private final TxDAO dao;
    private final LuceneConfiguration cfg;
    private final TypeModel typeModel;

    /**
     * Constructor
     *
     * @param factory   {@link IndexSessionFactory}
     * @param dao       {@link TxDAO}
     * @param cfg       {@link LuceneConfiguration}
     * @param typeModel {@link TypeModel}
     */
    public IndexAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg, TypeModel typeModel) {
        super(factory);
        this.dao = dao;
        this.cfg = cfg;
        this.typeModel = typeModel;
        addOption(new DBTablesOption());
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
    }


    @Override
    public Object execute(ActionContext ctx) throws TASException {
        // The --dbtables option stores its value here, and it names the table the database read
        // uses.
        final String transactionTypeTable = ctx.getDbType();
        IndexSession sess = null;
        //Enrichment async all together gets collected
        boolean enrichTask = true; //false disables the enricher

        try {
            // From the command line no fields are given: the registered ones are read, as the indexer reads them.
            final Set<String> inclusionFields = ctx.getInclusionFields() != null ? ctx.getInclusionFields()
                    : cfg.getIndexType().getRegisteredFieldNames(true);
            // The session is opened after the inclusion fields are chosen and, once opened, is
            // closed in finally on every path.
            sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
            // The schema and index names come from the context, filled by the schema and
            // index-name options added in the constructor.
            final IndexResource<IndexableMap, Serializable> fir = sess.getReadWriteIndexResource(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);

            IndexDAO<IndexableMap, Serializable> findexDAO = fir.getIndexDAO();


            IndexSessionCallback indexCB = new IndexSessionCallback(findexDAO);
            EnricherCallback enrichCB = enrichTask ? new LuceneEnricherCallback(indexCB, cfg, inclusionFields, typeModel) : new LuceneEnricherCallback(indexCB);

            QueueCallback queueCB = new QueueCallback(enrichCB, cfg.getQueueSize());
            // Batch size and queue size both come from the configuration; the batch callback is
            // the only one the Runnable passes to the DAO.
            final BatchResultCallback cb = new BatchResultCallback(cfg.getBatchSize(), queueCB);

            // An AtomicReference lets an error set inside the Runnable be read here afterwards,
            // whichever thread cfg.execute runs it on.
            final AtomicReference<DbException> dbError = new AtomicReference<DbException>();
            Runnable dbr = new Runnable() {

                @Override
                public void run() {

                    // Database errors are logged inside this task and kept so execute can report
                    // them to its caller.
                    try {
                        dao.getTransactions(cb, transactionTypeTable, cfg.getTableRowSize(), cfg.getLookbackDays(), inclusionFields);
                    } catch (DbException e) {
                        trace.error(e.getLocalizedMessage(), e);
                        dbError.set(e);
                    }

                }

            };

            cfg.execute(dbr);
            // The stored database error is checked only after this call returns.
            queueCB.get();
            if (dbError.get() != null) {
                // This TASException is thrown inside the try but is not an IndexException, so it
                // passes the catch unchanged, and the finally block still closes the session.
                throw new TASException(dbError.get().getMessage(), dbError.get());
            }

        } catch (IndexException e) {
            trace.error(e.getLocalizedMessage(), e);
            throw new TASException(e.getMessage(), e);
        } finally {
            if (sess != null) sess.close();
        }

        // Indexing produces no result object. IndexException and database read errors are turned into TASException.
        return null;


    }

    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);
        Option opt = new Option(I, INDEX, false, INDEX_DATA);
        return ret.addOption(opt);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return super.updateContext(ctx, line, INDEX);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, INDEX);
    }

    /**
     * Fetch the {@linkplain #cfg}
     * @return {@link IndexConfiguration}
     */
    protected IndexConfiguration getIndexConfiguration() {
        return cfg;
    }


    @Override
    public void primeFacetIndex(ActionContext ctx) {
        IndexSession sess = null;


        try {
            // The resource is opened read-only and cast to ReadableIndexResource for the doc-value
            // facet DAO; callOnPrime then receives that DAO with the schema and index names.
            sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
            IndexResource<IndexableMap, Serializable> ir = sess.getReadOnlyIndexResource(ctx.getSchemaName(),
                    ctx.getIndexName(), IndexableMap.class);
            FacetIndexDAO idao = cfg.newDocValueFacetIndexDAO((ReadableIndexResource<IndexableMap, Serializable>) ir, IndexableMap.class);
            cfg.callOnPrime(idao, ctx.getSchemaName(), ctx.getIndexName());
        } catch (Exception e) {

            // Any failure, including a failed cast, is only logged as a warning with no throwable,
            // so priming never stops the caller and no stack trace is written.
            trace.warn(e.getMessage(), null);

        } finally {
            if (sess != null) sess.close();
        }

    }


}
