/*
 * Assigns a transaction id to the configured target field by delegating to a
 * `TransactionIdFactory`. The factory is started alongside the action and must be started before
 * `execute` runs.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.action.client.FieldAction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class SetTransactionId extends FieldAction
{
	private final TransactionIdFactory factory;

	/**
	 * The constructor is protected, so instances come from subclasses or this package.
	 * `ConstructorProperties` maps the bean properties "factory" and "field" to these arguments.
	 */
	@ConstructorProperties({"factory", "field"})
	protected SetTransactionId(TransactionIdFactory factory, String field)
	{
		super(field);
		this.factory = factory;
	}

	public TransactionIdFactory getFactory()
	{
		return factory;
	}

	@Override
	public void start(StartContext ctx) throws Exception
	{
		// The field action starts first, then the factory it writes through.
		super.start(ctx);
		factory.start(ctx);
	}

	@Override
	public void execute(Transaction txn)
	{
		factory.assignTransactionId((ServerTransaction) txn, targetField);
	}
}
