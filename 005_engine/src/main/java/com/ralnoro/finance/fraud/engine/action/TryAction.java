package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Executes the {@link #tryAction} and catches exceptions.
 * If an exception is caught, it is set as the reason for failure on the
 * transaction, according to the {@link FailPolicy}.
 */
public class TryAction extends com.ralnoro.finance.fraud.engine.action.client.TryAction {
	/** policy for setting the reason for failure to the exception thrown */
	public enum FailPolicy {
		/**
		 * set the reason for failure before executing the catch action
		 */
		BEFORE,
		/**
		 * set the reason for failure after executing the catch action
		 */
		AFTER,
		/**
		 * do not set the reason for failure
		 */
		NONE
	}

	private FailPolicy failPolicy = FailPolicy.BEFORE;

	@ConstructorProperties({"try"})
	public TryAction(Action action) {
		super(action);
	}

	public void setFailPolicy(FailPolicy policy) {
		failPolicy = policy;
	}

	@Override
	public void execute(Transaction txn) {
		
		try {
			tryAction.execute(txn);
		} catch (final Throwable t) {
			// BEFORE records the failure so the catch action can see it; AFTER records it only if
			// the catch action returns normally.
			if (failPolicy == FailPolicy.BEFORE)
				((ServerTransaction)txn).fail(t);

			catchAction.execute(txn);

			if (failPolicy == FailPolicy.AFTER)
				((ServerTransaction)txn).fail(t);
		} finally {
			// Runs whether the try action succeeds, fails or the catch action throws.
			finallyAction.execute(txn);
		}
	}
}
