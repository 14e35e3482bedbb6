package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The alert work of one transaction: the connection all of it is written on, and the alert being
 * written.
 */
public class AlertContext {
    private static final Logger logger = Logger.getLogger(AlertContext.class);

    public SqlConnection sqlConnection;
    public AlertType alertType;
    public AlertActionType actionType;
    /** The alert of the entity, null when a new one is opened. */
    public Alert existingAlert;
    public RuleInfo firedRule;
    public QueueInfo queue;
    public long alert_id;

    /** The version of the alert this transaction leaves: a reopened alert starts a new one. */
    public long versionNbr() {
        if (existingAlert == null) return 0;
        return existingAlert.alert_version_nbr + (actionType == AlertActionType.REOPEN ? 1 : 0);
    }

    /** Undoes what was written; a connection that cannot roll back is closed. */
    public void rollback() {
        if (sqlConnection == null || sqlConnection.isClosed()) return;
        try {
            sqlConnection.rollback();
        } catch (SQLException e) {
            logger.warn("rollback failed", e);
            sqlConnection.close();
        }
    }
}
