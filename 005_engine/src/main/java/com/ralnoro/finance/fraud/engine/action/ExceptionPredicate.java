/*
 * Matches transactions whose failureReason is an instance of a configured class or its subclasses;
 * a null failureReason never matches.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class ExceptionPredicate extends Predicate {
	
	private final Class<Throwable> clazz;

    @ConstructorProperties("class")
	public ExceptionPredicate(String clazz) throws ClassNotFoundException {
		// The class is loaded at construction, so an unknown name fails then with
		// ClassNotFoundException.
		this.clazz = (Class<Throwable>) Class.forName(clazz);
	}

	@Override protected boolean evaluate0(Transaction txn) {
		Object failReason = ((ServerTransaction)txn).failureReason;
		return clazz.isInstance(failReason);
	}

}
