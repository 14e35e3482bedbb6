/*
 * Reads, opens and updates FCM_ALERT rows for the entities of a transaction, using the SQL
 * connection held by the transaction's alert context. Select finds, for each alert type whose
 * entity field has a value, the row with the highest alert_id. Insert opens a new active alert
 * under an id allocated in this process, storing the transaction's rrr_score fields as both the
 * scores and the high-water marks. Factory.updateAlert writes the context's action back onto the
 * existing alert. Both writes set locksOrChangesPending when the connection is not in auto-commit.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.MetadataFactory;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

/**
 * Maps a row in FCM_ALERT: the alert of one entity.
 */
public final class Alert {
    public final long alert_id;
    public final AlertStatus alert_status;
    public final long alert_version_nbr;
    public final Long queue_id;
    /** The result of the call made on the alert, null while none was made. */
    public final Integer result_id;
    public final Integer fraud_score_1, fraud_score_2, fraud_score_3, fraud_score_4;
    public final Integer hwm_fraud_score_1, hwm_fraud_score_2, hwm_fraud_score_3, hwm_fraud_score_4;
    /** True once the alert is being serviced. */
    public final boolean serviceable$;

    /**
     * Reads the current row of the Select query, so the ResultSet must sit on a row holding every
     * column named here. AlertStatus.valueOf throws if the trimmed status text matches no
     * constant.
     */
    private Alert(final ResultSet rs) throws SQLException {
        alert_id = rs.getLong("alert_id");
        alert_status = AlertStatus.valueOf(SqlUtils.trimTrailing(rs, "alert_status"));
        alert_version_nbr = rs.getLong("alert_version_nbr");
        // JDBC getLong returns 0 for SQL NULL, so wasNull is checked at once to keep a missing
        // queue apart from queue 0.
        final long q = rs.getLong("queue_id");
        queue_id = rs.wasNull() ? null : q;
        result_id = SqlUtils.integerOrNull(rs, "result_id");
        fraud_score_1 = SqlUtils.integerOrNull(rs, "fraud_score_1");
        fraud_score_2 = SqlUtils.integerOrNull(rs, "fraud_score_2");
        fraud_score_3 = SqlUtils.integerOrNull(rs, "fraud_score_3");
        fraud_score_4 = SqlUtils.integerOrNull(rs, "fraud_score_4");
        hwm_fraud_score_1 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_1");
        hwm_fraud_score_2 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_2");
        hwm_fraud_score_3 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_3");
        hwm_fraud_score_4 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_4");
        // JDBC getBoolean returns false for SQL NULL, so a NULL indicator reads as not
        // serviceable.
        serviceable$ = rs.getBoolean("serviceable_ind");
    }

    /** The entity value of the alert type in the transaction, or null when it has none. */
    @CheckForNull
    static String entityValue(final ServerTransaction txn, final AlertType alertType) {
        final Field f = alertType.field_name;
        // A missing field gives null here, and so does a value that trims to nothing, so callers
        // skip that alert type.
        if (f.isMissing(txn)) return null;
        final StringBuilder sb = txn.context.getStringBuilder();
        // The builder comes from the transaction's context, and toString takes the text out of it.
        f.decodeTrim(txn, sb);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static Integer score(final ServerTransaction txn, final int n) {
        // The field is looked up by name, rrr_score_1 to rrr_score_4, on every call. Its long
        // value is narrowed to int, so a value outside int range wraps.
        final Field f = txn.getApi().getField("rrr_score_" + n);
        return f.isMissing(txn) ? null : Integer.valueOf((int) f.getLong(txn));
    }

    private static Integer max(final Integer a, final Integer b) {
        // Null ranks below any score: max(null, 7) is 7, max(5, 7) is 7, and max(null, null) is
        // null.
        return a == null ? b : b == null ? a : Integer.valueOf(Math.max(a, b));
    }

    /** Reads, opens and updates alerts on the connection of the transaction's alert context. */
    public static final class Factory {
        /** How long an alert of a type with an expiration timestamp lives. */
        static final long EXPIRATION_MILLIS = TimeUnit.DAYS.toMillis(30);

        public final Select select = new Select();
        public final Insert insert = new Insert();

        private static final String updateSQL = "UPDATE fcm_alert SET alert_status = ?, alert_version_nbr = ?, queue_id = ?, "
                + "rule_id = COALESCE(?, rule_id), rule_version_nbr = COALESCE(?, rule_version_nbr), "
                + "fraud_score_1 = ?, fraud_score_2 = ?, fraud_score_3 = ?, fraud_score_4 = ?, "
                + "hwm_fraud_score_1 = ?, hwm_fraud_score_2 = ?, hwm_fraud_score_3 = ?, hwm_fraud_score_4 = ?, "
                + "lstupdt_timestamp = ? WHERE alert_id = ?";

        /** Writes the context's action to its existing alert: status, version, queue, rule and scores. */
        public void updateAlert(final ServerTransaction txn) throws SQLException {
            final AlertContext ctx = txn.alertContext;
            final Alert a = ctx.existingAlert;
            // CLOSE gives CLOSED and REOPEN gives ACTIVE. Any other action keeps the stored
            // status.
            final AlertStatus status = ctx.actionType == AlertActionType.CLOSE ? AlertStatus.CLOSED
                    : ctx.actionType == AlertActionType.REOPEN ? AlertStatus.ACTIVE : a.alert_status;
            final Integer[] scores = {score(txn, 1), score(txn, 2), score(txn, 3), score(txn, 4)};
            final Integer[] old = {a.fraud_score_1, a.fraud_score_2, a.fraud_score_3, a.fraud_score_4};
            final Integer[] hwm = {a.hwm_fraud_score_1, a.hwm_fraud_score_2, a.hwm_fraud_score_3, a.hwm_fraud_score_4};
            final SqlConnection cnxn = ctx.sqlConnection;
            final PreparedStatement ps = cnxn.getPreparedStatement(updateSQL);
            try {
                ps.setString(1, status.name());
                ps.setLong(2, ctx.versionNbr());
                // With no queue in the context, the stored queue id is written back, even if that
                // id is null.
                MetadataFactory.setLong(ps, 3, ctx.queue == null ? a.queue_id : Long.valueOf(ctx.queue.queue_id));
                // A null rule id or version keeps the stored one, through COALESCE in the SQL.
                MetadataFactory.setInt(ps, 4, ctx.firedRule == null ? null : ctx.firedRule.base_rule_id);
                MetadataFactory.setInt(ps, 5, ctx.firedRule == null ? null : ctx.firedRule.rule_version_nbr);
                for (int i = 0; i < 4; i++) {
                    // A missing new score keeps the old score. The high-water mark becomes the
                    // larger of the old mark and the new score: mark 40 with score 55 gives 55,
                    // and mark 60 with no score stays 60.
                    MetadataFactory.setInt(ps, 6 + i, scores[i] == null ? old[i] : scores[i]);
                    MetadataFactory.setInt(ps, 10 + i, max(hwm[i], scores[i]));
                }
                ps.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
                ps.setLong(15, a.alert_id);
                // Set before the update runs, so when auto-commit is off the connection stays
                // marked even if the update fails.
                cnxn.locksOrChangesPending = !cnxn.connection.getAutoCommit();
                ps.executeUpdate();
            } finally {
                // Each statement taken from getPreparedStatement is handed back through release,
                // even when a setter or the update throws.
                cnxn.release(ps);
            }
        }
    }

    public static final class Select {
        private static final String sql = "SELECT alert_id, alert_status, alert_version_nbr, queue_id, result_id, "
                + "fraud_score_1, fraud_score_2, fraud_score_3, fraud_score_4, "
                + "hwm_fraud_score_1, hwm_fraud_score_2, hwm_fraud_score_3, hwm_fraud_score_4, serviceable_ind "
                + "FROM fcm_alert WHERE alert_type = ? AND entity_value = ? ORDER BY alert_id DESC";

        /** The newest alert of each of the transaction's entities, indexed by entity type ordinal. */
        public Alert[] getAlertsByEntityType(final ServerTransaction txn) throws SQLException {
            // Indexed by EntityType ordinal. A slot stays null when its type has no entity value
            // or no row. Of two alert types with the same entity type, the later one in the list
            // fills the slot.
            final Alert[] rv = new Alert[EntityType.valueCount];
            final SqlConnection cnxn = txn.alertContext.sqlConnection;
            for (final AlertType at : txn.alertService.metadataView.alertTypes) {
                final String value = entityValue(txn, at);
                if (value == null) continue;
                final PreparedStatement ps = cnxn.getPreparedStatement(sql);
                try {
                    ps.setString(1, at.type.name());
                    ps.setString(2, value);
                    try (ResultSet rs = ps.executeQuery()) {
                        // Only the first row is read, and the descending order makes it the one
                        // with the highest alert_id.
                        if (rs.next()) rv[at.type.ordinal()] = new Alert(rs);
                    }
                } finally {
                    cnxn.release(ps);
                }
            }
            return rv;
        }
    }

    public static final class Insert {
        private static final String nextIdSQL = "SELECT COALESCE(MAX(alert_id), 0) + 1 FROM fcm_alert";
        /** The last id handed out by this process, guarded by Insert.class. */
        private static long lastId;
        private static final String sql = "INSERT INTO fcm_alert (alert_id, alert_type, entity_value, alert_status, alert_version_nbr, "
                + "queue_id, rule_id, rule_version_nbr, fraud_score_1, fraud_score_2, fraud_score_3, fraud_score_4, "
                + "hwm_fraud_score_1, hwm_fraud_score_2, hwm_fraud_score_3, hwm_fraud_score_4, "
                + "create_timestamp, expiration_timestamp, lstupdt_timestamp) "
                + "VALUES (?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        /**
         * Opens an alert of the context's type on the transaction's entity, in the queue of the
         * fired rule; returns its id. Ids are handed out under a lock, so two transactions that
         * open one at the same time get distinct ids.
         */
        public long insert(final ServerTransaction txn) throws SQLException {
            final AlertContext ctx = txn.alertContext;
            final SqlConnection cnxn = ctx.sqlConnection;
            long id;
            // A lock on the class covers every Insert in this JVM, but not other processes that
            // write the table.
            synchronized (Insert.class) {
                final PreparedStatement next = cnxn.getPreparedStatement(nextIdSQL);
                try (ResultSet rs = next.executeQuery()) {
                    // An aggregate query always returns one row, and COALESCE makes the first id 1
                    // when the table is empty.
                    rs.next();
                    // Taking the larger of the table's MAX+1 and lastId+1 keeps ids rising even
                    // when this process's earlier inserts are not yet visible to the query: with
                    // MAX at 100 and lastId at 102, the id is 103.
                    id = Math.max(rs.getLong(1), lastId + 1);
                    lastId = id;
                } finally {
                    cnxn.release(next);
                }
            }
            final long now = System.currentTimeMillis();
            final PreparedStatement ps = cnxn.getPreparedStatement(sql);
            try {
                ps.setLong(1, id);
                ps.setString(2, ctx.alertType.type.name());
                // entityValue can return null here, and then the row is written with a null entity
                // value.
                ps.setString(3, entityValue(txn, ctx.alertType));
                ps.setString(4, AlertStatus.ACTIVE.name());
                // Unlike updateAlert, there is no null fallback here, so the context must hold a
                // queue and a fired rule.
                ps.setLong(5, ctx.queue.queue_id);
                ps.setInt(6, ctx.firedRule.base_rule_id);
                ps.setInt(7, ctx.firedRule.rule_version_nbr);
                for (int i = 0; i < 4; i++) {
                    final Integer s = score(txn, i + 1);
                    MetadataFactory.setInt(ps, 8 + i, s);
                    // A new alert starts with its high-water mark equal to its score.
                    MetadataFactory.setInt(ps, 12 + i, s);
                }
                ps.setTimestamp(16, new Timestamp(now));
                // Alerts of types with setExpirationTimestamp expire 30 days after creation. Other
                // types get a null expiration.
                MetadataFactory.setTimestamp(ps, 17, ctx.alertType.setExpirationTimestamp ? new Timestamp(now + Factory.EXPIRATION_MILLIS) : null);
                // The create and last-update timestamps share one instant, so a new row shows no
                // update.
                ps.setTimestamp(18, new Timestamp(now));
                cnxn.locksOrChangesPending = !cnxn.connection.getAutoCommit();
                ps.executeUpdate();
            } finally {
                cnxn.release(ps);
            }
            return id;
        }
    }
}
