/*
 * Action that casts the transaction to ServerTransaction and sends its reply, returning nothing.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.transaction.Transaction;

public class SendReplyAction extends Action {
	public void execute(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction)txn;
		stxn.sendReply();
	};
}
