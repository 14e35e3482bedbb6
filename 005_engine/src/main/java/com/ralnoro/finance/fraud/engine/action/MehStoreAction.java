/*
 * Stores the server transaction through the meh component, then drops the model segments Z00
 * upward from it. Their count is fixed at start from the segmentLimit of the database's Z-type
 * table. The stats object is only exposed to visitors and through its getter.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class MehStoreAction extends Action {

	private final ElapsedTimeStats stats = new ElapsedTimeStats("Run.MEH.Store", "Elapsed times and error count for storing MEH records.");
	private SegmentType[] modelSegmentTypes;
	
	@Override public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		// modelSegmentTypes is filled by start; before start it is null and the loop throws
		// NullPointerException.
		stxn.ose.meh.store(stxn);
		for (SegmentType type : modelSegmentTypes)
			stxn.dropSegment(type);
	}
	
	public ElapsedTimeStats getElapsedTimeStats() {
		return stats;
	}
	
	@Override public void accept(Stat.Visitor visitor) {
		visitor.visit(stats);
	}

	@Override public void start(StartContext ctx) {
		ServerContext sctx = (ServerContext) ctx;
		int lmt = 0;
		// If several tables have type Z, the last one's limit wins; with none, lmt stays 0 and
		// nothing is dropped.
		for (MEHTable tbl : sctx.ose.meh.database.tables)
			if (tbl.type == MEHTable.Type.Z)
				lmt = tbl.segmentLimit;
		modelSegmentTypes = new SegmentType[lmt];
		for (int i = 0; i < lmt; i++) {
			// Names are zero-padded to two digits: a limit of 3 gives Z00, Z01, Z02; valueOf
			// throws IllegalArgumentException for a name with no constant.
			String t = String.format("Z%02d", i);
			modelSegmentTypes[i] = SegmentType.valueOf(t);
		}
	}
}
