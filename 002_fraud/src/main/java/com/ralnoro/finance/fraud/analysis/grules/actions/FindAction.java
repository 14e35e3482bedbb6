/*
 * Runs each query from the context against a read session on the chosen schema and index and
 * gathers the hits per query, under the -s/--search switch. execute checks that a snapshot exists,
 * opens the session, loops over queries and outcome sets, and closes the session in finally. The
 * options added in the constructor fill the context with queries, selections, schema, index,
 * window and limit before execute reads it. The two updateContext overloads pass SEARCH to the
 * superclass.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.LimitOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.actions.options.WindowOption;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

/**
 * Supported list of actions for {@linkplain SimpleIndexSession#find(String, String...)}
 */
public class FindAction extends AbstractAction {


    private static final String SEARCH_INDEX = "Search Index";
    private static final String SEARCH = "search";
    private static final String S = "s";
    private static final String ITEMS = "items";

    private static final Logger trace = Logger.getLogger(FindAction.class);


    private final LuceneConfiguration cfg;


    /**
     * Constructor
     *
     * @param factory {@link IndexSessionFactory}
     * @param cfg     LuceneConfiguration
     */
    public FindAction(IndexSessionFactory factory, LuceneConfiguration cfg) {
        super(factory);
        this.cfg = cfg;
        addOption(new QueryOption());
        addOption(new SelectOption());
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
        addOption(new WindowOption());
        addOption(new LimitOption());

    }


    @Override
    public Object execute(ActionContext ctx) throws TASException {
        int totalResults = 0;
        // The platform default charset is used to percent-encode each query string for its map
        // key.
        String encoding = Charset.defaultCharset().name();
        SimpleIndexSession<IndexableMap, Serializable> simpleSession = null;

        // The hits ("items") of each query, under the query's encoded text, in query order.
        Map<String, Map<String, List<IndexableMap>>> ret = new LinkedHashMap<String, Map<String, List<IndexableMap>>>();

        try {
            // With no snapshot (another back end's schema) there is nothing to write.
            if (!cfg.isSnapshotAvailable(ctx.getSchemaName(), ctx.getIndexName())) {
                return null;
            }
            simpleSession = getSessionFactory(IndexSessionFactory.class).openSimpleReadSession(ctx.getSchemaName(), ctx.getIndexName(), IndexableMap.class);

            List<String> queries = ctx.getQueries();
            for (String query : queries) {
                List<String[]> outcomeList = ctx.getOutcomes();
                // A null outcome list skips the query entirely; an empty one gets a single empty
                // outcome array, so each query still runs once with no outcomes passed to find.
                if (outcomeList != null) {
                    if (outcomeList.isEmpty()) {
                        // This adds to the list returned by the context, so later queries in the
                        // loop see the one empty entry and do not add another.
                        outcomeList.add(new String[]{});
                    }

                    for (String[] outcomes : outcomeList) {
                        Collection<IndexableMap> find = simpleSession.find(query, outcomes);
                        String encQueryStr = UriUtils.encodeQuery(query, encoding);
                        // singletonMap is immutable but its ArrayList is not, so hits from several
                        // outcome sets, or from the same query listed twice, are appended under
                        // one key; for example, the query a b is stored under the key a%20b.
                        ret.computeIfAbsent(encQueryStr, q -> Collections.singletonMap(ITEMS, new ArrayList<IndexableMap>()))
                                .get(ITEMS).addAll(find);

                        // The running total counts every hit found, including repeats across
                        // outcome sets, and is only logged.
                        totalResults = find.size() + totalResults;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from opening the session, is logged and rethrown as
            // TASException; the finally block still closes a session that was opened.
            trace.error(e.getLocalizedMessage(), e);
            throw new TASException(e.getMessage(), e);
        } finally {
            if (simpleSession != null) simpleSession.close();
        }
        trace.info(totalResults + " results");
        return ret;

    }


    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);
        Option opt = new Option(S, SEARCH, false, SEARCH_INDEX);
        return ret.addOption(opt);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        return super.updateContext(ctx, line, SEARCH);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return super.updateContext(ctx, uri, query, SEARCH);
    }


}
