/*
 * For every alert type in the transaction's metadata view, copies the transaction's `field_name`
 * value into that type's `cqf_entity_value_$` field. Alert types whose field is missing are
 * skipped, leaving their target field unchanged.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SetCqfEntitiesAction extends Action {
	
	@Override
	public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction) txn;
		for (AlertType at: stxn.alertService.metadataView.alertTypes) {
			if (!at.field_name.isMissing(txn)) {
				at.cqf_entity_value_$.setValue(at.field_name, txn);
			}
		}
	}

}
