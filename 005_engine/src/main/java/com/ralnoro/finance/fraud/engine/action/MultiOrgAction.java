/*
 * Copies the transaction's MultiOrg id, node key and version into header fields, then writes the
 * split field's name into the ZMD segment.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class MultiOrgAction extends Action {

	@Override public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		MessageAPIEncoding apie = stxn.getMessageApiEncoding();
		MultiOrg org = stxn.getMultiOrg();
		
		apie.smhMultiOrgId.setLong(stxn, org.id);
		apie.smhMultiOrgNodeKey.setString(stxn, org.key);
		apie.smhMultiOrgVersion.setString(stxn, org.version);
		
		// ZMD is added before zmdSector01 is written, and a missing split field writes an empty
		// string rather than null.
		stxn.addSegmentIfMissing(SegmentType.ZMD);
		Field f = org.splitField;
		apie.zmdSector01.setString(stxn, f == null ? "" : f.name);
	}

}
