package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.action.client.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class SetDateTimeAction extends FieldAction {

	/**
	 * @param field the name of the field that receives the current time
	 */
	@ConstructorProperties({"field"})
	public SetDateTimeAction(String field) {
		super(field);
	}

	@Override
	public void execute(Transaction txn) {
		// Stamps wall-clock time at execution, so each run writes a fresh value.
		targetField.encodeMilliTime(txn, System.currentTimeMillis());
	}

}
