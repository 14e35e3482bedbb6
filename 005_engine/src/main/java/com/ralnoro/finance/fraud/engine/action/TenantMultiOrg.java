package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.DelimitedCompoundValue;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * Field to compute a tenant multi org field metadata value.
 * Returns the metadata multi org id for this transaction.
 */
public class TenantMultiOrg implements DelimitedCompoundValue.ComponentValue
{
	@Override
	public void appendTrim(Transaction txn, StringBuilder sb)
	{
		// Appends the metadata multi-org id as is; lengthLimit declares at most 10 characters.
		sb.append(((ServerTransaction)txn).getMultiOrg().tenantMultiOrgId);
	}

	@Override
	public int lengthLimit()
	{
		return 10;
	}

	@Override
	public void start(StartContext ctx)
	{
		assert ctx != null;
	}

	@Override
	public boolean hasValue(Transaction txn)
	{
		// Always true, because every transaction resolves to a multi-org.
		return true;
	}

	/**
	 * Assigns the transaction's multi org tenant id value to the provided
	 * target field.
	 * 
	 * @return true always, transactions always have a multi org value
	 */
	@Override
	public boolean assignValue(Transaction txn, Field field)
	{
		// Reuses the transaction context's shared builder instead of allocating a new one per
		// call.
		StringBuilder sb = txn.context.getStringBuilder();
		appendTrim(txn, sb);
		field.setString(txn, sb);
		return true;
	}
}
