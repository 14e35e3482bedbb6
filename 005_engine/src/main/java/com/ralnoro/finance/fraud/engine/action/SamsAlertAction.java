/*
 * Decides whether a transaction needs alert work and, if so, opens, updates, reopens or closes one
 * alert per alert type inside a single database transaction. evaluate0 screens the transaction
 * with alertProcessingRequired, stamps the queue-data load time, then processAlerts attaches a
 * fresh AlertContext that every later helper reads and writes as shared state. processAlerts0 owns
 * the connection: it retries on recoverable SQL errors, runs onAlertAction, and commits or rolls
 * back. evaluateAlertTypes0 inserts new alerts, then writes their actions, then updates existing
 * alerts through updateAlert. start must run before any evaluation so the score and timestamp
 * fields are resolved.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.FieldPredicate;
import com.ralnoro.finance.fraud.engine.action.client.IndValue;
import com.ralnoro.finance.fraud.engine.action.client.Predicate;
import com.ralnoro.finance.fraud.engine.alert.Alert;
import com.ralnoro.finance.fraud.engine.alert.AlertActionType;
import com.ralnoro.finance.fraud.engine.alert.AlertContext;
import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.alert.AlertStatus;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.CallResult;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueCallResultInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SamsAlertAction extends Predicate {
	private static Logger logger = Logger.getLogger(SamsAlertAction.class);

	private final ThreadPoolExecutor executor;
	/**
	 * First of the three triggers checked by alertProcessingRequired; it is started together with
	 * this action in start.
	 */
	private final FieldPredicate queueRuleFired = new FieldPredicate("rrf_rule_data", 750, 375); 
	private final ElapsedTimeStats stats = new ElapsedTimeStats("Walk.Alert", "Elapsed times and error count for transactions requiring alert processing.");
	private final AtomicLong falsePositiveCount = new AtomicLong();
	/**
	 * Backed by falsePositiveCount, which processAlerts0 increments when a screened transaction
	 * ends up needing no alert change.
	 */
	private final CountStatistic falsePositiveStat = new CountStatistic("Walk.Alert.False Positives", "Number of transactions flagged for alert processing that didn't need it.", true, falsePositiveCount);
	/**
	 * Indexed by CallResult.ResultType ordinal; tells updateAlert whether a close indicator may
	 * close an alert with that result type. By default only ConfirmedRisk is closable, and the
	 * three setters below change this.
	 */
	private final boolean[] closeAllowed;
	private Action onAlertAction;

	/**
	 * Resolved by name in start; they stay null until then.
	 */
	private Field rrr_score_1 = null;
	private Field rrr_score_2 = null;
	private Field rrr_score_3 = null;
	private Field rrr_score_4 = null;
	private Field cqf_queue_timestamp = null;

	/**
	 * tag42M1Checkout controls tagging of checked-out alerts on 42M1; tagClosed controls tagging
	 * of already-closed alerts with no fired rule.
	 */
	private boolean tag42M1Checkout = true;
	private boolean tagClosed = false;
	
	@ConstructorProperties("executor")
	public SamsAlertAction(ThreadPoolExecutor executor) {
		onAlertAction = Action.NO_OP_ACTION;
		this.executor = executor;
		CallResult.ResultType[] types = CallResult.ResultType.values();
		// Sized to every result type so any ordinal used in updateAlert is in range; entries not
		// set below default to false.
		closeAllowed = new boolean[types.length];
		closeAllowed[CallResult.ResultType.ConfirmedRisk.ordinal()] = true;
		closeAllowed[CallResult.ResultType.ConfirmedOK.ordinal()] = false;
		closeAllowed[CallResult.ResultType.Unconfirmed.ordinal()] = false;
	}
	
	public void setTag42M1Checkout(boolean b) { tag42M1Checkout = b; }
	public void setTagClosed(boolean b) { tagClosed = b; }
	public void setAlertAction(Action a) { onAlertAction = a; }
	public void setAllowCloseOfUnconfirmed(boolean b) { closeAllowed[CallResult.ResultType.Unconfirmed.ordinal()] = b; }
	public void setAllowCloseOfConfirmedRisk(boolean b) { closeAllowed[CallResult.ResultType.ConfirmedRisk.ordinal()] = b; }
	public void setAllowCloseOfConfirmedOK(boolean b) { closeAllowed[CallResult.ResultType.ConfirmedOK.ordinal()] = b; }

	public void accept(Stat.Visitor v) {
		super.accept(v);
		v.visit(stats);
		v.visit(falsePositiveStat);
	}

	/**
	 * Also starts the nested predicate and onAlertAction, so setAlertAction has to be called
	 * before start for the action to be started.
	 */
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		MessageAPI api = ctx.getMessageApiEncoding().api;
		rrr_score_1 = api.getField("rrr_score_1");
		rrr_score_2 = api.getField("rrr_score_2");
		rrr_score_3 = api.getField("rrr_score_3");
		rrr_score_4 = api.getField("rrr_score_4");
		cqf_queue_timestamp = api.getField("cqf_queue_timestamp");
		queueRuleFired.start(ctx);
		onAlertAction.start(ctx);
	}

	public ElapsedTimeStats getElapsedTimeStats() { return stats; }

	public void shutdown() {
		super.shutdown();
		Services.shutdown(onAlertAction);
	}
 
	/**
	 * Returns true on the first match of three triggers: the queue rule data predicate, any alert
	 * type whose close indicator is "1", or an entity that already has an alert.
	 */
	private boolean alertProcessingRequired(ServerTransaction txn) {
		if (queueRuleFired.evaluate(txn)) return true;
		AlertService svc = txn.alertService;
		for (AlertType alertType : svc.metadataView.alertTypes) {
			if (alertType.rrf_close_alert_$_ind.hasValue(txn, "1")) return true;
		}
		return svc.hasAlertedEntity(txn);
	}

	/**
	 * Failures of onAlertAction are logged and swallowed so the alert changes still commit. The
	 * exception is a root cause that is a SQLRecoverableException or comes with a closed
	 * connection: it is rethrown so processAlerts0 retries on a new connection.
	 */
	private void executeOnAlertAction(ServerTransaction txn) throws SQLException {
		try {
			onAlertAction.execute(txn);
		} catch (Throwable e) {
			Throwable c = Throwables.getRootCause(e);
			String msg = "onAlertAction failed";
			if (c instanceof SQLException) {
				SQLException s = (SQLException)c;
				if ((c instanceof SQLRecoverableException) || txn.alertContext.sqlConnection.isClosed()) {
					throw s;
				}
				msg += " (SQL errorCode=" + s.getErrorCode() + " state='" + s.getSQLState() + "')";
			}
			logger.error(msg, e);
		}
	}

	/**
	 * Each loop pass takes a new connection, and finally releases it on every path, retries
	 * included. Returns true only after a commit. Other SQL errors are logged with cmx_tran_id,
	 * rolled back and reported as false. Runtime errors and Errors roll back and are rethrown.
	 */
	private boolean processAlerts0(ServerTransaction txn) {
		AlertContext ctx = txn.alertContext;
		while (true) {
			ctx.sqlConnection = txn.ose.metadataService.database.connect();
			try {
				if (evaluateAlertTypes(txn)) {
					executeOnAlertAction(txn);
					ctx.sqlConnection.commit();
					return true;
				} else {
					falsePositiveCount.incrementAndGet();
					return false;
				}
			} catch (SQLRecoverableException e) {
				// try again
				ctx.sqlConnection.close();
			} catch (SQLException e) {
				// A closed connection is treated like a recoverable failure: the loop retries
				// instead of rolling back.
				if (ctx.sqlConnection.isClosed()) {
					continue;
				}
				StringBuilder sb = txn.context.getStringBuilder();
				sb.append("alert processing failed (cmx_tran_id=");
				txn.getMessageApiEncoding().cmxTranId.decodeWide(txn, sb);
				sb.append(")");
				logger.error(sb, e);
				ctx.rollback();
				return false;
			} catch (Error e) {
				ctx.rollback();
				throw e;
			} catch (RuntimeException e) {
				ctx.rollback();
				throw e;
			} finally {
				txn.ose.metadataService.database.release(ctx.sqlConnection);
				ctx.sqlConnection = null;
			}
		}
	}

	/**
	 * The context exists only for this call and is cleared in finally on success or failure.
	 */
	private boolean processAlerts(ServerTransaction txn) {
		txn.alertContext = new AlertContext();
		try {
			return processAlerts0(txn);
		} finally {
			txn.alertContext = null;
		}
	}

	/**
	 * Returns false without touching the database when no trigger matches. Elapsed time is
	 * recorded only on a normal return, while thrown errors are counted. On
	 * SqlDatabase.UnavailableException the transaction is handed back to the executor, and
	 * InFlightException tells the caller it has been requeued.
	 */
	protected boolean evaluate0(Transaction txn) {
		ServerTransaction stxn = (ServerTransaction)txn;
		if (!alertProcessingRequired(stxn)) return false;
		long t = stats.nanoTime();
		long mt = stxn.alertService.metadataView.queueData.loadMilliTime;
		// record when the queue data in use was loaded
		cqf_queue_timestamp.encodeMilliTime(stxn, mt);
		try {
			boolean rv = processAlerts(stxn);
			stats.addElapsedTime(t);
			return rv;
		} catch (SqlDatabase.UnavailableException e) {
			logger.warn("Database connectivity was lost while processing. The transaction is being put back in queue (out of order).");
			executor.execute(stxn);
			throw new InFlightException(e);
		} catch (RuntimeException e) {
			stats.error(e);
			throw e;
		} catch (Error e) {
			stats.error(e);
			throw e;
		}
	}

	/**
	 * The result type comes from the alert's result_id looked up in the current queue and stays
	 * Unconfirmed when it is absent or unknown. The alert is closed first if allowed, then the
	 * switch handles it by its resulting status. Returns false only for a closed alert with no
	 * fired rule that this call did not close.
	 */
	private boolean updateAlert(ServerTransaction txn) throws SQLException {
		AlertContext ctx = txn.alertContext;
		AlertType alertType = ctx.alertType;
		Alert alert = ctx.existingAlert;
		RuleInfo firedRule = ctx.firedRule;

		AlertService svc = txn.alertService;
		CallResult.ResultType resultType = CallResult.ResultType.Unconfirmed;
		QueueCallResultInfo qcr = null;
		Integer resultId = alert.result_id;
		if (resultId != null) {
			qcr = ctx.queue.getResultInfo(resultId);
			if (qcr != null) {
				resultType = qcr.resultType;
			} else {
				logger.error("queue_id " + alert.queue_id + " doesn't have a result_id " + alert.result_id + " (found on alert_id + " + alert.alert_id + ")");
			}
		}

		AlertStatus alertStatus = alert.alert_status;
		boolean close_ind = false;
		long version_nbr = alert.alert_version_nbr;
		IndValue create_ind = IndValue.FALSE;

		// Example with default settings: a ConfirmedRisk alert whose close indicator is "1" is
		// closed and a CLOSE action is written. It then falls into the CLOSED case, so if a rule
		// also fired it is reopened in the same pass. A ConfirmedOK alert is left open.
		if (alertStatus != AlertStatus.CLOSED) {
			if (alertType.rrf_close_alert_$_ind.hasValue(txn, "1") && closeAllowed[resultType.ordinal()]) {
				ctx.actionType = AlertActionType.CLOSE;
				svc.alertFactory.updateAlert(txn);
				svc.alertActionFactory.insert.execute(txn);
				close_ind = true;
				alertStatus = AlertStatus.CLOSED;
			}
		}

		switch (alertStatus) {
		case CLOSED:
			if (firedRule == null) {
				// closed alert and no fired rule: nothing to reopen
				if (close_ind || tagClosed) {
					alertType.tag(txn, alert.alert_id, version_nbr, create_ind);
				}
				return close_ind;
			}
			ctx.actionType = AlertActionType.REOPEN;
			ctx.queue = firedRule.queue;
			// Reopening bumps the version and sets the create indicator, so the tag below records
			// a new version.
			++version_nbr;
			create_ind = IndValue.TRUE;
			break;

		case CHECKOUT:
			// On 42M1 a checked-out alert gets no alert update and no action row. It still returns
			// true, so it counts as alert work.
			if (txn.ose.is42M1) {
				if (tag42M1Checkout) {
					alertType.tag(txn, alert.alert_id, version_nbr, create_ind);
				}
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder().append("alert_id ").append(alert.alert_id).append(" is checked out.  ").append("FCM_ALERT update and FCM_ALERT_ACTION insert skipped. (42M1)").toString());
				}
				return true;
			}
			ctx.actionType = alertActionType(txn, alert);
			break;

		case ACTIVE:
			// move to the fired rule's queue if it has a higher priority and the current queue isn't sticky
			if (firedRule != null && firedRule.queue != ctx.queue && resultType != CallResult.ResultType.ConfirmedRisk && !ctx.queue.queue_sticky_ind && firedRule.queue.queue_priority < ctx.queue.queue_priority) {
				ctx.actionType = AlertActionType.QUEUE_CHANGED;
				ctx.queue = firedRule.queue;
			} else if (!alert.serviceable$ && resultType != CallResult.ResultType.ConfirmedRisk && qcr != null && qcr.bbw(txn, alert)) {
				ctx.actionType = AlertActionType.BBW;
			} else {
				ctx.actionType = alertActionType(txn, alert);
			}
			break;
		}

		// Update the alert tag with the current state of parsed transaction message
		alertType.tag(txn, alert.alert_id, version_nbr, create_ind);
		svc.alertFactory.updateAlert(txn);
		svc.alertActionFactory.insert.execute(txn);
		
		return true;
	}

	/**
	 * Scores 1 to 4 are checked in order and the first change wins. AMT_CHANGED is the fallback
	 * when no present score differs.
	 */
	private AlertActionType alertActionType(ServerTransaction txn, Alert alert) {
		AlertActionType rv;
		rv = scoreChanged(txn, rrr_score_1, alert.fraud_score_1, alert.hwm_fraud_score_1);
		if (rv != null) return rv;
		rv = scoreChanged(txn, rrr_score_2, alert.fraud_score_2, alert.hwm_fraud_score_2);
		if (rv != null) return rv;
		rv = scoreChanged(txn, rrr_score_3, alert.fraud_score_3, alert.hwm_fraud_score_3);
		if (rv != null) return rv;
		rv = scoreChanged(txn, rrr_score_4, alert.fraud_score_4, alert.hwm_fraud_score_4);
		if (rv != null) return rv;
		return AlertActionType.AMT_CHANGED;
	}

	/**
	 * Example: hwm 40 and new score 55 gives HWM_CHANGED. hwm 60, stored 50 and new 55 gives
	 * SCORE_CHANGED. A missing field, or a value equal to the stored score and not above hwm,
	 * gives null. A null hwm skips the first test, and a null stored score counts as changed.
	 */
	private AlertActionType scoreChanged(Transaction txn, Field scoreField, Integer score, Integer hwm) {
		if (!scoreField.isMissing(txn)) {
			int intVal = scoreField.decodeInt(txn);
			if (hwm != null && hwm < intVal) {
				return AlertActionType.HWM_CHANGED;
			}
			if (score == null || intVal != score) {
				return AlertActionType.SCORE_CHANGED;
			}
		}
		return null;
	}

	/**
	 * A constraint violation is logged and the whole evaluation reruns on the same connection,
	 * starting again from the select of existing alerts. Any other SQLException propagates to
	 * processAlerts0.
	 */
	private boolean evaluateAlertTypes(ServerTransaction txn) throws SQLException {
		while (true) {
			try {
				return evaluateAlertTypes0(txn);
			} catch (SQLException e) {
				if (txn.alertContext.sqlConnection.database.type.isConstraintViolation(e)) {
					if (logger.isInfoEnabled()) {
						logger.info("constraint error (key contention): " + e);
					}
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * All arrays are indexed by the alert type's type ordinal. New alerts are all inserted before
	 * any of their actions are written. The last pass covers only alerts found by the initial
	 * select, so a just-inserted alert is not also updated. rv is true if any insert happened or
	 * any update returned true.
	 */
	private boolean evaluateAlertTypes0(ServerTransaction txn) throws SQLException {
		AlertService svc = txn.alertService;
		Alert[] existing = svc.alertFactory.select.getAlertsByEntityType(txn);
		RuleInfo[] firedRules = svc.getWinningFiredRuleByEntityType(txn);

		AlertContext ctx = txn.alertContext;
		boolean rv = false;
		long[] insertAlertIds = null;

		AlertType[] alertTypes = svc.metadataView.alertTypes;

		for (AlertType alertType : alertTypes) {
			final int ordinal = alertType.type.ordinal();
			if (firedRules[ordinal] != null && existing[ordinal] == null) {
				if (insertAlertIds == null) {
					// Sized by EntityType.valueCount; an entry left at zero means no insert for
					// that ordinal.
					insertAlertIds = new long[EntityType.valueCount];
				}
				ctx.alertType = alertType;
				ctx.actionType = AlertActionType.OPEN;
				ctx.firedRule = firedRules[ordinal];
				ctx.queue = ctx.firedRule.queue;
				ctx.existingAlert = null;
				insertAlertIds[ordinal] = svc.alertFactory.insert.insert(txn);
			}
		}

		if (insertAlertIds != null) {
			for (AlertType alertType : alertTypes) {
				final int ordinal = alertType.type.ordinal();
				if (insertAlertIds[ordinal] != 0) {
					ctx.alert_id = insertAlertIds[ordinal];
					ctx.alertType = alertType;
					ctx.firedRule = firedRules[ordinal];
					ctx.queue = ctx.firedRule.queue;
					// Rule id and version are set on the transaction before the tag and the action
					// row, which are written from it.
					alertType.cqf_rule_$_id.setLong(txn, ctx.firedRule.base_rule_id);
					alertType.cqf_rule_version_$_nbr.setLong(txn, ctx.firedRule.rule_version_nbr);
					// New alerts are tagged as version 0 with the create indicator set.
					alertType.tag(txn, ctx.alert_id, 0, IndValue.TRUE);
					svc.alertActionFactory.insert.execute(txn);
					svc.addAlertedEntity(txn);
					rv = true;
				}
			}
		}

		for (AlertType alertType : alertTypes) {
			final int ordinal = alertType.type.ordinal();
			if (existing[ordinal] != null) {
				ctx.alertType = alertType;
				ctx.existingAlert = existing[ordinal];
				ctx.alert_id = ctx.existingAlert.alert_id;
				Long queueId = ctx.existingAlert.queue_id;
				ctx.queue = svc.metadataView.queueData.queues.get(queueId);
				// An alert whose queue_id is not in the loaded queue data is logged and skipped
				// without any update.
				if (ctx.queue == null) {
					logger.error("alert_id " + ctx.existingAlert.alert_id + " refers to non-existant queue_id " + queueId);
				} else {
					ctx.firedRule = firedRules[ordinal];
					if (ctx.firedRule != null) {
						alertType.cqf_rule_$_id.setLong(txn, ctx.firedRule.base_rule_id);
						alertType.cqf_rule_version_$_nbr.setLong(txn, ctx.firedRule.rule_version_nbr);
					}
					rv |= updateAlert(txn);
				}
			}
		}

		return rv;
	}

	/**
	 * Thrown only by evaluate0 after requeueing; the package-private constructor restricts
	 * creation to this package.
	 */
	public static class InFlightException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		InFlightException(Throwable t) { super(t); }
	}

}
