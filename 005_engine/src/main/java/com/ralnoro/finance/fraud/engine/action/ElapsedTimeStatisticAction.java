/*
 * Records elapsed times into an ElapsedTimeStats by wrapping one of two private Actions in a
 * DelegatingAction, chosen by the constructor used. One reads the server transaction's own elapsed
 * nanoseconds. The other decodes two millisecond time fields and records their difference. Both
 * hand the stats object to a Stat.Visitor so collectors can find it.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class ElapsedTimeStatisticAction extends DelegatingAction  {
	
	@ConstructorProperties({"stats", "milliTimeField1", "milliTimeField2"})
	public ElapsedTimeStatisticAction(ElapsedTimeStats stats, String milliTimeField1, String milliTimeField2) {
		super(new TwoMilliTimeFields(stats, milliTimeField1, milliTimeField2));
	}
	
	@ConstructorProperties({"stats", "reset"})
	public ElapsedTimeStatisticAction(ElapsedTimeStats stats, boolean reset) {
		super(new ElapsedTime(stats, reset));
	}
	
	private static class ElapsedTime extends Action {

		private final ElapsedTimeStats stats;
		private final boolean reset;

		ElapsedTime(ElapsedTimeStats stat, boolean reset) {
			this.stats = stat;
			this.reset = reset;
		}

		/**
		 * When reset is set, the current System.nanoTime() is passed to elapsedNanos; otherwise
		 * the no-argument form is used.
		 */
		@Override public void execute(Transaction txn) {
			long e;
			if (reset) {
				e = ((ServerTransaction)txn).elapsedNanos(System.nanoTime());
			}
			else {
				e = ((ServerTransaction)txn).elapsedNanos();
			}
			stats.addElapsedNanos(e);
		}
		
		@Override public void accept(Stat.Visitor v) {
			super.accept(v);
			v.visit(stats);
		}
		
	}
	
	private static class TwoMilliTimeFields extends Action {

		private final ElapsedTimeStats stats;
		private final String field1Name, field2Name;
		private Field field1, field2;

		TwoMilliTimeFields(ElapsedTimeStats stat, String f1, String f2) {
			this.stats = stat;
			this.field1Name = f1;
			this.field2Name = f2;
		}

		/**
		 * The fields are resolved here from the message API encoding, so execute must not run
		 * before start, or field1 and field2 are null.
		 */
		@Override public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			field1 = ctx.getMessageApiEncoding().api.getField(field1Name);
			field2 = ctx.getMessageApiEncoding().api.getField(field2Name);
		}
		
		@Override public void execute(Transaction txn) {
			long t1 = field1.decodeMilliTime(txn);
			long t2 = field2.decodeMilliTime(txn);
			// The difference is taken in milliseconds and then widened: t1=1000 and t2=1250 record
			// 250000000 ns, and a t2 earlier than t1 records a negative value.
			stats.addElapsedNanos(TimeUnit.MILLISECONDS.toNanos(t2-t1));
		}
		
		@Override public void accept(Stat.Visitor v) {
			v.visit(stats);
		}
		
	}
	
}
