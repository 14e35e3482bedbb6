/*
 * Resets statistics by passing a Stat.Reset visitor through the OSE taken at start; execute before
 * start throws NullPointerException.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class ResetStatistics extends Action {

	private OSE ose;

	@Override public void start(StartContext ctx) {
		ose = ((ServerContext)ctx).ose;
	}

	@Override public void execute(Transaction txn) {
		ose.accept(new Stat.Reset());
	}
	
}
