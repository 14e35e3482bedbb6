/*
 * Fetches records for the server transaction through the meh component of its OSE.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MehFetchAction extends Action {

	@Override public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		stxn.ose.meh.fetch(stxn);
	}

}
