/*
 * Search action run from a command line or a URI that queries Elasticsearch through a
 * field-values-tree search request and returns the result map. The constructor registers query,
 * select, schema and index-name options, and initOptionGroups adds an S/search switch. Both
 * updateContext overloads accept the context only when its schema is the core connector's schema,
 * and only then delegate to the base class with the search key. execute opens a client from the
 * configured URI, builds the request from the context's end time, period, index name, schema and
 * limit, and always closes the client.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.analysis.ClientConfig;
import com.ralnoro.finserv.common.analysis.data.api.requests.FVTSearchRequest;
import com.ralnoro.finserv.common.analysis.data.api.responses.FVTResponse;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;
import com.ralnoro.finserv.common.analysis.data.model.datetime.DateTimeUtils;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchClient;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchRepository;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class RuleSearchAction extends AbstractAction {
    /**
     * Description, long name and short name of the option that selects this action.
     */
    private static final String  RUL_SEARCH_COUNTS = "Rule Search Counts";
    private static final String  RUL_SEARCH        = "search";
    private static final String  RUL_S             = "S";

    private static final Logger  trace             = Logger
                                                           .getLogger(RuleSearchAction.class);

    /**
     * Supplies the Elasticsearch URI for each execute call.
     */
    private final RuleIndexConfig       cfg;

    public RuleSearchAction(IndexSessionFactory factory, RuleIndexConfig cfg) {
        super(factory);
        this.cfg = cfg;
        addOption(new QueryOption());
        addOption(new SelectOption());
        addOption(new SchemaOption());
        addOption(new IndexNameOption());
    }

    @Override
    public Object execute(ActionContext ctx) throws TASException {

        Map<String, FieldValuesTreeNode> ret = null;
        if (trace.isTraceEnabled()) {
            trace.info("Context:" + ctx);
        }
        // A new client is made on every execute. The finally block closes it on success and on
        // failure, as long as construction succeeded.
        ElasticSearchClient client = null;
        try {
            ClientConfig config = new ClientConfig(cfg.getURI());
            client = new ElasticSearchClient(
                    config);
            ElasticSearchRepository repo = new ElasticSearchRepository(
                    client);
            Long tsOffset = ctx.getTsOffset();
            // The end time comes from the context's offset; the window is expressed as this end
            // time plus the period string.
            DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
            String tsPeriod = ctx.getTsPeriod();
            DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
            
            int limit = ctx.getLimit();
            boolean risk = false;
            String queryStr = null;
            String name = ctx.getIndexNameLowerCase();
            String fields = null;
            String schema = ctx.getSchemaNameLowerCase();
            // The query string and CSV field list are passed as null, and the page size comes from
            // the context limit.
            FVTSearchRequest req = new FVTSearchRequest.Builder().setQueryString(queryStr)
                    .setTimeOffset(endDt).setTimePeriod(tsPeriod)
                    .setName(name).setCSVFields(fields).setPageSize(limit).setSchema(schema).build();
            FVTResponse resp = repo.search(req);
            ret = resp.getResult(queryStr);
            // A null result becomes an empty ordered map, so a successful search never returns
            // null.
            if(ret == null) {
                ret = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            // Any failure, including client setup, is rethrown as a TASException with the original
            // as its cause.
            throw new TASException(e.getLocalizedMessage(), e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return ret;
    }

    @Override
    public OptionGroup initOptionGroups(OptionGroup group) {
        OptionGroup ret = super.initOptionGroups(group);
        // A flag with no argument.
        Option opt = new Option(RUL_S, RUL_SEARCH, false, RUL_SEARCH_COUNTS);
        return ret.addOption(opt);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, CommandLine line) {
        // The schema check runs first, so the base context update is skipped when the schema does
        // not match.
        return isValidSchema(ctx.getSchemaName(), ctx.getIndexNameLowerCase())
                && super.updateContext(ctx, line, RUL_SEARCH);
    }

    @Override
    protected boolean updateContext(ActionContext ctx, URI uri, String query) {
        return isValidSchema(ctx.getSchemaName(), ctx.getIndexNameLowerCase())
                && super.updateContext(ctx, uri, query, RUL_SEARCH);
    }
    
    /**
     * Case-insensitive match against the core connector's schema name; a null schema name gives
     * false.
     */
    private boolean isValidSchema(String schemaName, String name) {
        return ConnectorType.CORE.schemaName().equalsIgnoreCase(schemaName);
    }
}
