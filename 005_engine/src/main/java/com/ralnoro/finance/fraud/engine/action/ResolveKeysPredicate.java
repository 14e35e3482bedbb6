package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * Adds the MEH segments a transaction needs, its MultiOrg's first and then its model's, and
 * reports whether the model has composite key segments.
 */
public class ResolveKeysPredicate extends Predicate {

	@Override protected boolean evaluate0(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;

		/* first resolve the MultiOrg segments, then the model's.
		 */
		for (MEHSegment[] segs : stxn.getMultiOrg().segments)
			for (MEHSegment seg : segs)
				if (seg.hasKeyValue(stxn)) {
					seg.addSegment(stxn);
				}
		
		Model model = stxn.model;
		// Without a model, only the MultiOrg segments are added and the result is false.
		if (model == null)
			return false;

		for (MEHSegment[] segs : model.segments)
			for (MEHSegment seg : segs)
				if (seg.requiresResolve || seg.hasKeyValue(stxn)) {
					seg.addSegment(stxn);
				}
		
		return model.compositeKeySegments != null;
	}

}
