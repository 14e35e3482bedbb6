package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.stream.Scope;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

/**
 * The transactions of one multi-org node. Node keys nest by prefix ("AA" holds "AAB"), so scopes
 * sort by key and a longer key can sit under a shorter one.
 */
public class TransactionScope extends Scope implements Comparable<TransactionScope> {
	private static final String KEY_FIELD = "SMH_MULTI_ORG_NODE_KEY";

	public TransactionScope(String name) {
		super(name, new TermQuery(new Term(KEY_FIELD, name)));
	}

	public static String getKeyField() {
		return KEY_FIELD;
	}

	@Override
	public int compareTo(TransactionScope o) {
		return getName().compareTo(o.getName());
	}
}
