package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

/**
 * The transactions marked as fraud: FRAUD_IND holds the fraud indicator's value.
 */
public class FraudScope extends Scope {

	public FraudScope() {
		super("FRAUD", new TermQuery(new Term(Constants.FRAUD_INDICATOR_FIELD, Constants.FRAUD_INDICATOR_VALUE)));
	}
}
