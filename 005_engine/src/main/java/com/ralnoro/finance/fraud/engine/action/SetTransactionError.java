/*
 * Marks each transaction as failed, using a configurable reason that defaults to "ERROR".
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetTransactionError extends Action
{
	private String reason = "ERROR";

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	@Override
	public void start(StartContext ctx) throws Exception
	{
		// The reason is validated before the superclass starts, so an empty value given through
		// `setReason` fails at startup instead of being applied to transactions.
		Configurations.ensureNotEmpty("reason", reason);
		super.start(ctx);
	}

	@Override
	public void execute(Transaction txn)
	{
		((ServerTransaction) txn).fail(reason);
	}
}
