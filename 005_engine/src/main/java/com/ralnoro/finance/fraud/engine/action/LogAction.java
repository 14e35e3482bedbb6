/*
 * Adds server details to the client LogAction's message: elapsed milliseconds and the
 * transaction's failure reason, optionally logged with a stack trace.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class LogAction extends com.ralnoro.finance.fraud.engine.action.client.LogAction {

	protected boolean stacktraceEnabled;
	
	public void setStacktraceEnabled(boolean enabled) {
		this.stacktraceEnabled = enabled;
	}
	
	@Override protected void appendElapsedTime(Transaction txn, StringBuilder sb) {
		ServerTransaction stxn = (ServerTransaction) txn;
		
		double emillis = stxn.getElapsedNanos()/nanosPerMilli;
		// The format keeps one decimal place, so 1.53 prints as elapsed=1.5ms.
		sb.append(String.format(" elapsed=%1.1fms", emillis));
	}

	@Override protected void append(Transaction txn, StringBuilder sb) {
		super.append(txn, sb);
		
		ServerTransaction stxn = (ServerTransaction) txn;
		
		if (stxn.failureReason != null) {
			if (stxn.failureReason instanceof Throwable) {
				Throwable t = (Throwable)stxn.failureReason;
				// With stack traces enabled, a Throwable reason is logged here with the buffer and
				// append returns; otherwise the reason's text is appended.
				if (stacktraceEnabled) {
					logger.log(level, sb, t);
					return;
				}
			}
			sb.append(" reason: ").append(stxn.failureReason);
		}
	}

	
	@Override protected void log(Transaction txn) {
		StringBuilder sb = txn.context.getStringBuilder();
		append(txn, sb);
		ServerTransaction stxn = (ServerTransaction) txn;
		// This mirrors append's early return, so a message already logged with its stack trace is
		// not written a second time.
		if (!(stacktraceEnabled && stxn.failureReason instanceof Throwable)) {
			logger.log(level, sb);
		}
	}
}
