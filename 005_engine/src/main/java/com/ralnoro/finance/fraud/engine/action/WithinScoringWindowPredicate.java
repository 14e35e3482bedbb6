package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/** 
 * True if the transaction has not exceeded the peak transaction
 * scoring time.
 */
public class WithinScoringWindowPredicate extends Predicate
{
	/** peak scoring time in nanoseconds */
	public final long timeout;

	/**
	 * 
	 * @param timeout maximum scoring time
	 */
	@ConstructorProperties({"timeout", "timeUnit"})
	public WithinScoringWindowPredicate(long timeout, TimeUnit timeUnit)
	{
		// Converted once to nanoseconds; 200 ms becomes 200,000,000. TimeUnit saturates at
		// Long.MAX_VALUE on overflow.
		this.timeout = timeUnit.toNanos(timeout);
	}

	@Override
	protected boolean evaluate0(Transaction txn)
	{
		long elapsed = ((ServerTransaction)txn).getElapsedNanos();

		// Strictly less: an elapsed time equal to the timeout is outside the window.
		return elapsed < timeout;
	}
}
