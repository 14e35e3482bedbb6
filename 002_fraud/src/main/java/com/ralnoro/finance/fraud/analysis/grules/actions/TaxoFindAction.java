/*
 * Facet-count action. For each query in the context, it asks the facet DAO of a read-only facet
 * resource for a tree of field values and counts. It returns these in a map keyed by the
 * URI-encoded query, in query order, or null when the configuration has no snapshot for the schema
 * and index. The -f / --facets switch selects it, and the risk option turns on a numerator query
 * built from FraudScope.
 */
package com.ralnoro.finance.fraud.analysis.grules.actions;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.actions.options.IndexNameOption;
import com.ralnoro.finance.fraud.analysis.actions.options.QueryOption;
import com.ralnoro.finance.fraud.analysis.actions.options.RiskOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SchemaOption;
import com.ralnoro.finance.fraud.analysis.actions.options.SelectOption;
import com.ralnoro.finance.fraud.analysis.actions.options.WindowOption;
import com.ralnoro.finance.fraud.analysis.exceptions.TASException;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finance.fraud.txserver.plugins.FraudScope;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

public class TaxoFindAction extends AbstractAction {

	private static final String TAXO_FACET_COUNTS = "Taxo Facet Counts";
	private static final String FACETS = "facets";
	private static final String F = "f";
	private static final Logger trace = Logger.getLogger(TaxoFindAction.class);

	private final LuceneConfiguration cfg;

	public TaxoFindAction(IndexSessionFactory factory, LuceneConfiguration cfg) {
		super(factory);
		this.cfg = cfg;
		addOption(new QueryOption());
		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		addOption(new WindowOption());
		addOption(new RiskOption());
	}

	@Override
	public Object execute(ActionContext ctx) throws TASException {
		// The LinkedHashMap keeps the order of the queries; two queries that encode to the same
		// string share one entry, and the later one wins.
		Map<String, FieldValuesTreeNode> ret = new LinkedHashMap<String, FieldValuesTreeNode>();
		String encoding = Charset.defaultCharset().name();

		IndexSession sess = null;
		try {
			// With no snapshot (another back end's schema) there is nothing to write.
			if (!cfg.isSnapshotAvailable(ctx.getSchemaName(), ctx.getIndexName())) {
				return null;
			}
			// Opened only after the snapshot check, and closed in finally.
			sess = getSessionFactory(IndexSessionFactory.class).openDefaultSession();
			FacetReadableIndexResource<String, String> fro = sess.getReadOnlyFacetIndexResource(ctx.getSchemaName(), ctx.getIndexName(), String.class);

			FacetIndexDAO fDAO = fro.getFacetDAO();

			List<String> queries = ctx.getQueries("*");

			// The scope is taken from the context and passed unchanged to each count.
			Scope scope = ctx.getScope(Scope.class);

			// Outcome arrays pair with queries by position. With queries q0, q1 and q2 and two
			// outcome arrays, q0 gets the first array, q1 the second and q2 null. i rises only
			// when an array is taken.
			int i = 0;
			int outcomesSize = ctx.getOutcomes().size();
			for (String query : queries) {
				String[] outcomes = (outcomesSize - 1) >= i ? ctx.getOutcomes().get(i++) : null;
				
				// Each call also gets the request body, the optional numerator query and the top-N
				// limit from the configuration.
				FieldValuesTreeNode node = fDAO.getFilteredValuesAndCounts(query, ctx.getBody(), outcomes, getNumertorQuery(ctx), scope,
						cfg.getFacetTopN());
				String encodedQuery = UriUtils.encodeQuery(query, encoding);
				ret.put(encodedQuery, node);
			}
		} catch (Exception e) {
			// Any failure, including one from the snapshot check, is logged and rethrown as a
			// TASException.
			trace.error(e.getLocalizedMessage(),e);
			throw new TASException(e.getMessage(), e);
		} finally {
			if (sess != null)
				sess.close();
		}
		return ret;
	}

	/**
	 * Returns the FraudScope query as text when the context's risk value is Boolean.TRUE;
	 * otherwise it returns null, and the DAO gets no numerator.
	 */
	private String getNumertorQuery(ActionContext ctx) {
		String numeratorQuery = null;
		boolean isRisk = ctx.getRisk() == Boolean.TRUE;
		if (isRisk) {
			FraudScope scope = new FraudScope();
			numeratorQuery = scope.getQuery().toString();
		}
		return numeratorQuery;
	}

	@Override
	public OptionGroup initOptionGroups(OptionGroup group) {
		OptionGroup ret = super.initOptionGroups(group);
		Option opt = new Option(F, FACETS, false, TAXO_FACET_COUNTS);
		return ret.addOption(opt);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		return super.updateContext(ctx, line, FACETS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, FACETS);
	}

}
