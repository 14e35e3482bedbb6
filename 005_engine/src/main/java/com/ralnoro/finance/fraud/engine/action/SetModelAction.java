package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SetModelAction extends Action
{
	private static final Logger logger = LogManager.getLogger(SetModelAction.class);

	private boolean throwOnFail = false;

	public void setThrowOnFail(boolean enabled)
	{
		throwOnFail = enabled;
	}

	/**
	 * Chooses the appropriate model based on metadata and the split field
	 * of the transaction.
	 */
	protected Model chooseModel(ServerTransaction txn, MultiOrg org)
	{
		// With no challenger configured, the champion is always chosen and the split field is
		// ignored.
		Model model = org.challengerModel;

		if (model != null)
		{
			Field fld = org.splitField;

			// A missing split field, an empty trimmed value, an unparseable value or a negative
			// one all select the challenger.
			if (fld == null || fld.isMissing(txn))
				return model;

			StringBuilder sb = txn.context.getStringBuilder();
			int fldVal = -1;

			fld.decodeTrim(txn, sb);

			if (sb.length() != 0)
			{
				String s = sb.toString();

				try
				{
					fldVal = Integer.parseInt(s);
				}
				catch (NumberFormatException e)
				{
					logger.warn("Could not parse '" + s + "' into an integer from split field:" + fld.name
							+ ".  Using challenger model.");
				}
			}

			if (fldVal < 0)
				return model;

			// Integer division by 10 maps the split value to a percentage bucket; with 237 and a
			// challenge percentage of 25, 23 < 25 picks the challenger.
			if (fldVal / 10 < org.challengePercentage)
				return model;
		}

		return org.championModel;
	}

	/**
	 * Sets the model on the transaction to the MultiOrg's champion or
	 * challenger model, depending on metadata and transaction field values. If
	 * a model is selected, its name is added to the transaction.
	 */
	@Override
	public void execute(Transaction txn)
	{
		ServerTransaction stxn = (ServerTransaction) txn;
		MultiOrg org = stxn.getMultiOrg();
		// The model is stored even when null, so a failed choice clears any earlier model on the
		// transaction.
		Model m = stxn.model = chooseModel(stxn, org);

		if (m == null)
		{
			// Without throwOnFail, a transaction with no model continues, and no model name is
			// written.
			if (throwOnFail)
				throw new InvalidTransactionException(SmhReasonCode.NO_MODEL);
		}
		else
		{
			// The segment is added only when absent, so repeated runs do not add it twice.
			if (!stxn.hasSegment(SegmentType.ZMD))
				stxn.addSegment(SegmentType.ZMD);

			stxn.getMessageApiEncoding().zmdSelectedPckg1.setString(txn, m.name);
		}
	}
}
