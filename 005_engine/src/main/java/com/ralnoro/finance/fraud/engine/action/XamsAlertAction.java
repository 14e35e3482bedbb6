/*
 * An action that does nothing per transaction; its `start` only delegates to the superclass.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class XamsAlertAction extends Action {
	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
	}
	@Override
	public void execute(Transaction txn) {
	}

}
