/*
 * Runs a facet-count query against Elasticsearch for the FGA schema and returns the aggregation
 * results keyed by name. The constructor registers the query, select, schema and index-name
 * options, and initOptionGroups adds the facets switch. Both updateContext overloads accept a
 * context only when its schema matches the native Elasticsearch connector schema, and then
 * delegate with the facets name. execute builds a new client from the configured URI, works out
 * the time window from the context, and sends a search whose aggregations come from the request
 * body.
 */
package com.ralnoro.finance.fraud.analysis.features.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.features.FGAConfiguration;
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
import org.joda.time.DateTime;

public class FGAFacetAction extends AbstractAction {
	private static final String FGA_FACET_COUNTS = "FGA Facet Counts";
	private static final String FGA_FACETS = "facets";
	private static final String F = "f";
	private static final org.apache.log4j.Logger trace = org.apache.log4j.Logger.getLogger(FGAFacetAction.class); 
	/**
	 * Supplies the Elasticsearch URI that execute uses to build a new client, config and
	 * repository on every call.
	 */
	private final FGAConfiguration cfg;
	public FGAFacetAction(IndexSessionFactory factory, FGAConfiguration cfg) {
		super(factory);
		this.cfg = cfg;
		this.addOption(new QueryOption());
		this.addOption(new SelectOption());
		this.addOption(new SchemaOption());
		this.addOption(new IndexNameOption());
	}
	@Override
	public Object execute(ActionContext ctx) throws TASException {
		// LinkedHashMap keeps the facets in the order the response lists them.
		Map<String, FieldValuesTreeNode> ret = new LinkedHashMap<String, FieldValuesTreeNode>();
		if (trace.isTraceEnabled())
			trace.info("Context:" + ctx);
		try {
			ClientConfig config = new ClientConfig(this.cfg.getURI());
			ElasticSearchClient client = new ElasticSearchClient(config);
			ElasticSearchRepository repo = new ElasticSearchRepository(client);
			Long tsOffset = ctx.getTsOffset();
			// The end of the window comes from the context offset, and the start is that end moved
			// back by the period string, so both bounds depend on the same offset.
			DateTime endDt = DateTimeUtils.getEndDt(tsOffset);
			String tsPeriod = ctx.getTsPeriod();
			DateTime startDt = DateTimeUtils.getStartDt(endDt, tsPeriod);
			String queryStr = null;
			String name = ctx.getIndexName();
			ctx.getLimit();
			String fields = null;
			String schema = ctx.getSchemaNameLowerCase();
			boolean risk = false;
			// The upper timestamp bound is passed only when an offset was given, so a null offset
			// leaves the range open at the top while setTimeOffset still gets the computed end.
			// Page size is zero, so the result rests on the aggregations taken from the request
			// body.
			FVTSearchRequest req = (new FVTSearchRequest.Builder())
					.setQueryString(queryStr, "CMX_CREATE_TIMESTAMP", startDt, (tsOffset==null?null:endDt))
					.setTimeOffset(endDt)
					.setTimePeriod(tsPeriod)
					.setName(name)
					.setCSVFields(fields)
					.setPageSize(0L)
					.setSchema(schema)
					.setAggregations(ctx.getBody().getAggregations())
					.build();
			FVTResponse resp = repo.search(req);
			ret = resp.getResult(queryStr);
			// A null result becomes an empty map, so callers never receive null.
			if (ret == null) {
				ret = new LinkedHashMap<>();
			}
			return ret;
		}
		catch (Exception e) {
			throw new TASException(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		// Adds a flag with short name f and long name facets that takes no argument, described as
		// facet counts.
		Option opt = new Option(F,FGA_FACETS,false, FGA_FACET_COUNTS);
		return ret.addOption(opt);
	}
	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// The schema check runs first and short-circuits, so the parent never updates the context
		// for any other schema.
		return 	this.isValidSchema(ctx.getSchemaName()) && 
				super.updateContext(ctx, line, FGA_FACETS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return 	this.isValidSchema(ctx.getSchemaName()) && 
				super.updateContext(ctx, uri, query, FGA_FACETS);
	}
	/**
	 * Compares case-insensitively against the schema name of the native Elasticsearch connector
	 * type. A null name gives false.
	 */
	private boolean isValidSchema(String schemaName) {
		return ConnectorType.FGR_NATIVE_ES_CLIENT.schemaName().equalsIgnoreCase(schemaName);
	}
}
