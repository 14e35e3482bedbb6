/*
 * Writes the server transaction's elapsed time into the configured target field, converted from
 * nanoseconds to a settable unit that defaults to microseconds.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.FieldAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimerAction extends FieldAction {
	
	private TimeUnit timeUnit = TimeUnit.MICROSECONDS;
	private boolean reset = true;
	
	@ConstructorProperties("field")
	public ElapsedTimerAction(String field) {
		super(field);
	}
	
	public void setReset(boolean b) {
		reset = b;
	}
	
	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	@Override public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// Target fields under 4 bytes wide are rejected at start with a ConfigurationException,
		// before any transaction runs.
		if (targetField.length < 4) {
			throw new ConfigurationException(targetField.name+" isn't wide enough, " +
					"at least 4 bytes are required");
		}
		
	}

	@Override public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		
		// reset defaults to true, so the current System.nanoTime() is passed unless
		// setReset(false) selects the no-argument form.
		long elapsed = reset ? stxn.elapsedNanos(System.nanoTime()) : stxn.elapsedNanos() ;
		
		// convert truncates: 2,500,999 ns becomes 2500 with MICROSECONDS, or 2 with MILLISECONDS.
		elapsed = timeUnit.convert(elapsed, TimeUnit.NANOSECONDS);
		targetField.setLong(stxn, elapsed);
		
	}

}
