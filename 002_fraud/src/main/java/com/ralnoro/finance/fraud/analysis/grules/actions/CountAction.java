/*
 * Looks up the Lucene index for the schema and index name in the context and returns it as the
 * action's result, under the -c/--counts switch. The constructor adds the schema and index-name
 * options, and initOptionGroups puts the counts switch into the action group. Both updateContext
 * overloads pass COUNTS to the superclass, so the command line or a request URI selects this
 * action by that name.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneSnapshot;
import com.ralnoro.finance.fraud.analysis.sql.TxDAO;

import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

/**
 * {@link LuceneSnapshot} Counts action
 */
public class CountAction extends AbstractAction {
    private static final Logger trace = Logger.getLogger(CountAction.class);
    private static final String COUNT_DATA = "Count Data";
    private static final String COUNTS = "counts";
    private static final String C = "c";


    private final TxDAO dao;
    private final LuceneConfiguration cfg;


    /**
     * Constructor
     *
     * @param factory {@link IndexSessionFactory}
     * @param dao     {@link TxDAO}
     * @param cfg     {@link LuceneConfiguration}
     */
    public CountAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
        super(factory);
        this.dao = dao;
        this.cfg = cfg;
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
    }

    @Override
    public Object execute(ActionContext ctx) throws TASException {
        Object index;
        index = null;
        // The snapshot comes from the configured index type for the schema; when that type has
        // none for the schema, the result stays null and no error is raised.
        LuceneSnapshot snapshot = cfg.getIndexType().getSnapshot(ctx.getSchemaName());
        if (snapshot != null) {
            index = snapshot.getLuceneIndex(ctx.getIndexName());
        }
        return index;
    }

    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);
        // No argument is taken: the switch only names the action, while the schema and index come
        // from the options added in the constructor.
        Option opt = new Option(C, COUNTS, false, COUNT_DATA);
        return ret.addOption(opt);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return super.updateContext(ctx, line, COUNTS);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, COUNTS);
    }

}
