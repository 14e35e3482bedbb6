/*
 * Submits the server transaction to the sas component as a resolve or score request, timing each
 * call into stats named by type. Failures mark the transaction failed, count as errors and are
 * rethrown.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.meta.SmhRespReq;

import java.beans.ConstructorProperties;

public class SASAction extends Action {

	public static enum Type {
		/**
		 * Each type carries a respReq character: RESOLVE the literal '2', SCORE the TIMEOUT value
		 * of SmhRespReq.
		 */
		RESOLVE('2'), SCORE(SmhRespReq.TIMEOUT.charValue);
		public final char respReq;
		private Type(char respReq) { this.respReq = respReq; }
	}

	private final Type type;
	private final ElapsedTimeStats stats;
	
	static private ElapsedTimeStats statsFor(Type type) {
		if (type == Type.SCORE) {
			return new ElapsedTimeStats(OSEStats.WellKnownName.SAS_SCORE.name,
					"Elapsed execution times and error counts for the call to SAS to score.");
		}
		else {
			return new ElapsedTimeStats(OSEStats.WellKnownName.SAS_RESOLVE.name,
					"Elapsed execution times and error counts for the call to SAS to resolve MEH keys.");
		}
	}

	@ConstructorProperties("type")
	public SASAction(Type type) {
		this.type = type;
		this.stats = statsFor(type);
	}

	@Override public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		RuntimeException throwable = null;
		long t = stats.nanoTime();
		try {
			stxn.sas.submit(stxn, type);
			// Time is added only when submit returns normally; failures go to stats.error instead.
			stats.addElapsedTime(t);
		} catch (InterruptedException e) {
			// The interrupt becomes an unchecked TransactionExecutionException, and the thread's
			// interrupt flag is set again so callers can still see it.
			throwable = new TransactionExecutionException(e);
			Thread.currentThread().interrupt();
		}catch (RuntimeException e) {
			throwable = e;
		}catch (Error e) {
			stats.error(e);
			// An Error is counted and the transaction failed with a RuntimeException wrapper
			// before rethrowing; throwable stays null, so finally does nothing more.
			stxn.fail(new RuntimeException(e));
			throw e;
		}
		finally {
			if (throwable != null) {
				stxn.fail(throwable);
				stats.error(throwable);
			}
			if (throwable != null)
				throw throwable;
		}
	}

	@Override public void accept(Stat.Visitor v) {
		super.accept(v);
		v.visit(stats);
	}
}
