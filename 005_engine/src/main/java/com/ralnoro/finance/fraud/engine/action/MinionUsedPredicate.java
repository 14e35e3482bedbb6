/*
 * True when the server transaction's sentToMinion flag is set; any other Transaction type fails
 * the cast.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MinionUsedPredicate extends Predicate {

	@Override protected boolean evaluate0(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		
		return stxn.sentToMinion;
	}

}
