/*
 * Command action that, for the schema and index name in the context, returns the LuceneIndex held
 * by the configuration's snapshot for that schema; it computes no count itself. It takes the -c /
 * --counts switch and passes that long name to the base context updates.
 */
package com.ralnoro.finance.fraud.txserver.cli.actions;

import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.ActionContext;
import com.ralnoro.finance.fraud.txserver.common.TxDAO;
import com.ralnoro.finance.fraud.txserver.common.exceptions.TASException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneSnapshot;

import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.log4j.Logger;

public class CountAction extends AbstractAction {

	private static final Logger trace = Logger.getLogger(CountAction.class);
	private static final String COUNT_DATA = "Count Data";
	private static final String COUNTS = "counts";
	private static final String C = "c";
	private final TxDAO dao;
	private final LuceneConfiguration cfg;

	public CountAction(IndexSessionFactory factory, TxDAO dao, LuceneConfiguration cfg) {
		super(factory);
		this.dao = dao;
		this.cfg = cfg;
		addOption(new SchemaOption());
		addOption(new IndexNameOption());
	}

	@Override
	protected Object execute(ActionContext ctx) throws TASException {
		// The snapshot is looked up by schema, then the index by name within it. Both names come
		// from the options added in the constructor.
		LuceneSnapshot snapshot = cfg.getIndexType().getSnapshot(ctx.getSchemaName());
		LuceneIndex index = snapshot.getLuceneIndex(ctx.getIndexName());
		return index;
	}

	@Override
	protected OptionGroup initOptionGroups(OptionGroup group) {
		// Adds the -c switch to the group returned by the base class.
		OptionGroup ret = super.initOptionGroups(group);
		Option opt = new Option(C, COUNTS, false, COUNT_DATA);
		return ret.addOption(opt);

	}

	@Override
	protected boolean updateContext(ActionContext ctx, CommandLine line) {
		// Both overloads hand the shared logic the counts name, one for the command line and one
		// for a URI request.
		return super.updateContext(ctx, line, COUNTS);
	}

	@Override
	protected boolean updateContext(ActionContext ctx, URI uri, String query) {
		return super.updateContext(ctx, uri, query, COUNTS);
	}

}
