/*
 * Stores the current time in the target field as microseconds counted from 1 Jan 1900, as the
 * constant's name states, rather than from 1 Jan 1970.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.action.client.FieldAction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

public class SetMicrosecTimestamp extends FieldAction {
	private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 2208988800L * 1000L;
	
	@ConstructorProperties({"field"})
	public SetMicrosecTimestamp(String field) {
		super(field);
	}
	
	@Override
	public void execute(Transaction txn) {
		// Milliseconds are scaled to microseconds, so the last three digits are always zero. At
		// 1970-01-01 the result is 2208988800000 ms, which becomes 2208988800000000 µs.
		long timeInMillis = System.currentTimeMillis()+MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970;
		long microSecTimeStamp = timeInMillis* 1000;
		targetField.setLong(txn, microSecTimeStamp);
	}
}
