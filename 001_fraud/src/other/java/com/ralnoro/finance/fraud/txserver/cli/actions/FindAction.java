/*
 * Search action. It opens a simple read session for the context's schema and index, runs each
 * query against each outcome array, and returns the JSON built from the results, wrapped in a
 * JSONStringWrapper. The session is closed in finally whether or not a search fails. The -s /
 * --search switch selects it.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.txserver.index.lucene.JSONStringCollection;
import com.ralnoro.finance.fraud.txserver.index.lucene.JSONStringWrapper;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

public class FindAction extends AbstractAction {

	private static final String SEARCH_INDEX = "Search Index";
	private static final String SEARCH = "search";
	private static final String S = "s";
	private static final Logger trace = Logger.getLogger(FindAction.class);

	public FindAction(IndexSessionFactory factory) {
		super(factory);
		addOption(new QueryOption());
		addOption(new SelectOption());
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
		addOption(new WindowOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		// Summed over every query and outcome pair, and used only in the log line.
		int totalResults = 0;
		// The platform default charset is used to URI-encode each query, which becomes the JSON
		// label.
		String encoding = Charset.defaultCharset().name();
		
		 SimpleIndexSession<String, String> simpleSession = null;
		String ret = "";
		try {
			simpleSession = getIndexSessionFactory().openSimpleReadSession(ctx.getSchemaName(),ctx.getIndexName(), String.class);
			List<String> queries = ctx.getQueries();
			for (String query : queries) {
				List<String[]> outcomeList = ctx.getOutcomes();
				// With a null outcome list no search runs, and the returned wrapper holds the
				// empty string.
				if (outcomeList != null) {
					// An empty list gets one empty array added, so the query runs once with no
					// outcomes. This changes the context's own list.
					if(outcomeList.isEmpty())
						outcomeList.add(new String[0]); // need  one iteration...
					
					for(String [] outcomes : outcomeList){
						Collection<String> find = simpleSession.find(query, outcomes);
						String encQueryStr = UriUtils.encodeQuery(query, encoding);
						// ret is replaced on each pass, so the wrapper holds the label and results
						// of the last query and outcome pair run.
						ret = JSONStringCollection.wrapLabel(encQueryStr, find);
						totalResults = find.size() + totalResults;
					}
				}
			}
		} 
		catch (Exception e) {
			// Any failure, including one from opening the session, is logged and rethrown as a
			// TASException.
			trace.error(e.getLocalizedMessage(),e);
			throw new TASException(e.getMessage(), e);
		}
		finally {
			if(simpleSession != null)
				simpleSession.close();
		}
		JSONStringWrapper wrapper = new JSONStringWrapper(ret);
		trace.info(totalResults + " results");
		return wrapper;
	}

	@Override
	protected OptionGroup initOptionGroups(OptionGroup group) {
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
