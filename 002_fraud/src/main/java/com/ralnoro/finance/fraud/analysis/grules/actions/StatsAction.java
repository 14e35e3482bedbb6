/*
 * Answers a stats request by looking up the schema's Lucene snapshot, opening a read-only resource
 * for the named index in a default session, and having that resource's DAO fill the snapshot's
 * LuceneIndex with current counts. The schema and index-name options come from the constructor.
 * The -t/--stats flag and both context updates share the one name, stats.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneSnapshot;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;

/**
 * Stats action: reads the statistics of an index afresh (documents, fields, terms per field, size
 * on disk), where the counts action returns them as the index was last primed.
 */
public class StatsAction extends AbstractAction {
    private static final String INDEX_STATS = "Index Statistics";
    private static final String STATS = "stats";
    private static final String T = "t";

    private final LuceneConfiguration cfg;

    public StatsAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
        super(factory);
        this.cfg = cfg;
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
    }

    @Override
    public Object execute(ActionContext ctx) throws TASException {
        LuceneSnapshot snapshot = cfg.getIndexType().getSnapshot(ctx.getSchemaName());
        // With no snapshot for the schema there is no LuceneIndex to fill, so the action returns
        // null instead of failing.
        if (snapshot == null) {
            return null;
        }
        // Try-with-resources closes the session, and with it the resource it opened, even when
        // initMetadata throws.
        try (IndexSession sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession()) {
            return sess.<IndexableMap, Serializable> getReadOnlyIndexResource(ctx.getSchemaName(), ctx.getIndexName(),
                    IndexableMap.class).getIndexDAO().initMetadata(snapshot.getLuceneIndex(ctx.getIndexName()));
        } catch (Exception e) {
            // Every failure, including an IndexException from opening the resource, reaches the
            // caller as a TASException with the same message.
            throw new TASException(e.getMessage(), e);
        }
    }

    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);
        // The stats flag takes no argument and is added to whatever group the base class builds.
        return ret.addOption(new Option(T, STATS, false, INDEX_STATS));
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        // Both kinds of context update give the base class the same name, stats, which is also the
        // long name of the flag above.
        return super.updateContext(ctx, line, STATS);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, STATS);
    }
}
