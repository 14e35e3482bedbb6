package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

/**
 * The transactions marked as fraud: FRAUD_IND is "1".
 */
public class FraudScope extends Scope {
	static final String FRAUD = "1";

	public FraudScope() {
		super("FRAUD", new TermQuery(new Term(Constants.FRAUD_INDICATOR_FIELD, FRAUD)));
	}
}
