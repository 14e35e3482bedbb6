/*
 * Reads one transaction row from the transaction data repository and finds its entity values
 * through each alert type's key field, read from the system of record.
 * getEntityAlertedStatusOnTransaction looks up the newest FCM_ALERT row per alert type and value;
 * createAlertFromTransaction inserts a new ACTIVE alert for one type. Both use the private
 * transaction lookup and value normalizer, and turn Spring's DataAccessException into
 * ServiceException. New alert ids are MAX plus one, read and inserted under a lock shared by every
 * instance in the JVM.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.util.TransactionEntityStatus;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The alerts on transactions' entities (FCM_ALERT in the system of record). A transaction is the
 * row of that id in its storage type's table of the transaction data repository; an entity's
 * value there is the column that its alert type's key field names.
 */
public class AlertService {
    /**
     * Each row pairs an alert type with the column name of its key field; that name is then looked
     * up in the transaction row, whose map from JdbcTemplate ignores case.
     */
    private static final String KEY_FIELDS = "SELECT at.ALERT_TYPE, fd.FIELD_NAME FROM FCM_ALERT_TYPE at "
            + "JOIN FCM_FIELD_DEFINITION fd ON at.KEY_FIELD_ID = fd.FIELD_ID";
    /**
     * Sorted by id descending so the first row is the newest alert; the later rows are fetched but
     * not used.
     */
    private static final String NEWEST_ALERT = "SELECT ALERT_ID, ALERT_STATUS FROM FCM_ALERT WHERE ALERT_TYPE = ? AND ENTITY_VALUE = ? "
            + "ORDER BY ALERT_ID DESC";
    /**
     * COALESCE gives 1 on an empty table; with a highest id of 41 it gives 42.
     */
    private static final String NEXT_ID = "SELECT COALESCE(MAX(ALERT_ID), 0) + 1 FROM FCM_ALERT";
    private static final String INSERT = "INSERT INTO FCM_ALERT (ALERT_ID, ALERT_TYPE, ENTITY_VALUE, ALERT_STATUS, ALERT_VERSION_NBR, "
            + "QUEUE_ID, CREATE_TIMESTAMP, LSTUPDT_TIMESTAMP) VALUES (?, ?, ?, 'ACTIVE', 0, ?, ?, ?)";

    /**
     * Static, so all instances in this JVM share it and two calls here cannot read the same next
     * id before either inserts.
     */
    private static final Object ID_LOCK = new Object();

    private final JdbcTemplate sor;
    private final JdbcTemplate tdr;
    private final TypeModel typeModel;

    public AlertService(DataSource sor, DataSource tdr, TypeModel typeModel) {
        this.sor = new JdbcTemplate(sor);
        this.tdr = new JdbcTemplate(tdr);
        this.typeModel = typeModel;
    }

    /** Each entity the transaction has, its newest alert, and whether that alert is open (not closed). */
    public List<TransactionEntityStatus> getEntityAlertedStatusOnTransaction(Long transactionId, String transactionStorageType)
            throws ServiceException {
        try {
            Map<String, Object> transaction = transaction(transactionId, transactionStorageType);
            List<TransactionEntityStatus> statuses = new ArrayList<TransactionEntityStatus>();
            for (Map<String, Object> keyField : sor.queryForList(KEY_FIELDS)) {
                // A key field column that is missing from the row, null or blank gives null, and
                // that entity is left out of the result.
                String value = value(transaction.get((String) keyField.get("FIELD_NAME")));
                if (value == null) {
                    continue;
                }
                EntityType type = EntityType.valueOf(value(keyField.get("ALERT_TYPE")));
                List<Map<String, Object>> alerts = sor.queryForList(NEWEST_ALERT, type.getType(), value);
                Map<String, Object> alert = alerts.isEmpty() ? null : alerts.get(0);
                // Newest alert 17 with status "ACTIVE" gives (17, true); with "CLOSED", or
                // "CLOSED" padded with spaces since value trims, gives (17, false); no alert gives
                // (null, false).
                statuses.add(new TransactionEntityStatus(type, value, alert == null ? null : ((Number) alert.get("ALERT_ID")).longValue(),
                        alert != null && !"CLOSED".equals(value(alert.get("ALERT_STATUS")))));
            }
            return statuses;
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /** Opens an alert of that type on the transaction's entity, in the queue; answers it with its id. */
    public Alert createAlertFromTransaction(Long transactionId, String transactionStorageType, EntityType alertType, Long queueId)
            throws ServiceException, AuthorizationException {
        try {
            Map<String, Object> transaction = transaction(transactionId, transactionStorageType);
            // Only the first key field row of the type is used.
            List<Map<String, Object>> keyFields = sor.queryForList(KEY_FIELDS + " WHERE at.ALERT_TYPE = ?", alertType.getType());
            String value = keyFields.isEmpty() ? null : value(transaction.get((String) keyFields.get(0).get("FIELD_NAME")));
            // Also reached when the alert type has no key field definition at all.
            if (value == null) {
                throw new ServiceException("transaction " + transactionId + " has no " + alertType.getType() + " entity");
            }
            Alert alert = new Alert();
            // The id read and the insert both sit inside the lock, so no other caller here can
            // take the same id between them.
            synchronized (ID_LOCK) {
                alert.setId(sor.queryForObject(NEXT_ID, Long.class));
                Timestamp now = new Timestamp(System.currentTimeMillis());
                // New rows start ACTIVE at version 0, with creation and update times equal.
                sor.update(INSERT, alert.getId(), alertType.getType(), value, queueId, now, now);
            }
            return alert;
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    private Map<String, Object> transaction(Long transactionId, String transactionStorageType) throws ServiceException {
        TransactionType type = typeModel.getTransactionTypeModel().getByKey(transactionStorageType);
        if (type == null) {
            throw new ServiceException("no transaction storage type " + transactionStorageType);
        }
        // The table name comes from the type model and the id is bound as a parameter; only the
        // first matching row is used.
        List<Map<String, Object>> rows = tdr.queryForList("SELECT * FROM " + type.getDbTableName() + " WHERE CMX_TRAN_ID = ?", transactionId);
        if (rows.isEmpty()) {
            throw new ServiceException("transaction " + transactionId + " does not exist");
        }
        return rows.get(0);
    }

    private static String value(Object column) {
        // " 1234 " becomes "1234", while "   " and null both become null.
        String value = column == null ? null : column.toString().trim();
        return value == null || value.isEmpty() ? null : value;
    }
}
