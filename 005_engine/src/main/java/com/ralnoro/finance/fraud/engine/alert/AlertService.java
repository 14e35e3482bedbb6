/*
 * Keeps one set of entities whose alerts are not closed. start fills the set from FCM_ALERT,
 * addAlertedEntity grows it, and hasAlertedEntity looks a transaction's entities up in it. Fired
 * alert rules are found by walking the transaction's rule results, and only when it has an RRF
 * segment. A rule is kept when it has a queue and the transaction carries an entity of its alert
 * type; kept rules are then grouped by alert type or cut down to one winner per entity type.
 * ActionFactory.Insert writes on the connection of the transaction's AlertContext, so that context
 * must be filled first.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.MetadataFactory;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * Raises and updates alerts in the alert tables, by the metadata of one view. A new view brings
 * a new service, which keeps the entities the previous one knew to have alerts.
 */
public class AlertService implements Shutdownable, Stat.Visitable {
    private static final Logger logger = Logger.getLogger(AlertService.class);

    public final SqlDatabase database;
    public final MetadataService.View metadataView;
    public final Alert.Factory alertFactory = new Alert.Factory();
    public final ActionFactory alertActionFactory = new ActionFactory();
    /** Entities with an alert that is not closed, as alert type and entity value. */
    private final Set<String> alertedEntities;

    public AlertService(final SqlDatabase database, final MetadataService.View view, final AlertService previous) {
        this.database = database;
        this.metadataView = view;
        // A previous service's set is shared, not copied, so additions through either service show
        // in both.
        this.alertedEntities = previous == null ? ConcurrentHashMap.<String>newKeySet() : previous.alertedEntities;
    }

    /**
     * Joins the enum constant's name and the value with a space: type X and value 42 give "X 42".
     */
    private static String key(final EntityType type, final String value) {
        return type.name() + ' ' + value;
    }

    /** Learns which entities have alerts that are not closed. */
    public void start(final ServerContext ctx) throws SQLException {
        final SqlConnection cnxn = database.connect();
        try (Statement s = cnxn.connection.createStatement();
             ResultSet rs = s.executeQuery("SELECT alert_type, entity_value FROM fcm_alert WHERE alert_status <> 'CLOSED'")) {
            while (rs.next()) {
                final String value = rs.getString(2);
                // Rows with a null entity value are skipped. The alert_type is trimmed because
                // valueOf needs an exact constant name, and a name that matches no constant throws
                // IllegalArgumentException, which ends the load.
                if (value != null) alertedEntities.add(key(EntityType.valueOf(rs.getString(1).trim()), value));
            }
        } finally {
            // The connection goes back to the database whether the query ends normally or throws.
            database.release(cnxn);
        }
        logger.info(alertedEntities.size() + " alerted entities");
    }

    /** Whether any entity of the transaction has an alert. */
    public boolean hasAlertedEntity(final ServerTransaction txn) {
        // Stops at the first alert type whose entity is in the set; types whose entity value the
        // transaction lacks are passed over.
        for (final AlertType at : metadataView.alertTypes) {
            final String value = Alert.entityValue(txn, at);
            if (value != null && alertedEntities.contains(key(at.type, value))) return true;
        }
        return false;
    }

    /** Remembers the entity of the context's alert type as alerted. */
    public void addAlertedEntity(final ServerTransaction txn) {
        // The context's alert type must be set; the key built here is the one hasAlertedEntity
        // looks up.
        final AlertType at = txn.alertContext.alertType;
        final String value = Alert.entityValue(txn, at);
        if (value != null) alertedEntities.add(key(at.type, value));
    }

    @CheckForNull
    private AlertType alertType(final EntityType type) {
        for (final AlertType at : metadataView.alertTypes) {
            if (at.type == type) return at;
        }
        return null;
    }

    /** Calls back for each fired alert rule of an alert type whose entity the transaction has. */
    private void visitFiredAlertRules(final ServerTransaction txn, final FiredAlertRule visitor) {
        // Without an RRF segment no rule results are walked, so the visitor is never called.
        if (!txn.hasSegment(SegmentType.RRF)) return;
        new RuleBuild.RuleFired() {
            @Override
            protected void ruleFired(final ServerTransaction t, final RuleInfo rule) {
                // Rules that are not alert rules, or that have no queue, are dropped here, which
                // lets the callers read rule.queue without a null check.
                if (!(rule instanceof RuleInfo.AlertRule) || rule.queue == null) return;
                final AlertType at = alertType(((RuleInfo.AlertRule) rule).alert_type);
                if (at != null && Alert.entityValue(t, at) != null) visitor.fired(at, rule);
            }
        }.visitFiredRules(txn, RuleBuild.RuleFired.Type.ALERT);
    }

    private interface FiredAlertRule {
        void fired(AlertType alertType, RuleInfo rule);
    }

    /**
     * The fired alert rule of each entity type whose queue has the highest priority (the lowest
     * number; the lowest slot among equals), indexed by entity type ordinal.
     */
    public RuleInfo[] getWinningFiredRuleByEntityType(final ServerTransaction txn) {
        // A slot stays null when no alert rule of that entity type fired. A rule replaces the one
        // in its slot only on a strictly lower priority number, so priorities 3, 1, 1 in visit
        // order leave the first rule with priority 1.
        final RuleInfo[] rv = new RuleInfo[EntityType.valueCount];
        visitFiredAlertRules(txn, (at, rule) -> {
            final int i = at.type.ordinal();
            if (rv[i] == null || rule.queue.queue_priority < rv[i].queue.queue_priority) rv[i] = rule;
        });
        return rv;
    }

    /** Every fired alert rule, by alert type. */
    public HashMap<AlertType, ArrayList<RuleInfo>> getFiredRulesByAlertType(final ServerTransaction txn) {
        final HashMap<AlertType, ArrayList<RuleInfo>> rv = new HashMap<AlertType, ArrayList<RuleInfo>>();
        // Each list holds its alert type's rules in the order they were visited.
        visitFiredAlertRules(txn, (at, rule) -> rv.computeIfAbsent(at, k -> new ArrayList<RuleInfo>()).add(rule));
        return rv;
    }

    /** Writes FCM_ALERT_ACTION rows. */
    public static final class ActionFactory {
        public final Insert insert = new Insert();

        public static final class Insert {
            private static final String sql = "INSERT INTO fcm_alert_action (alert_id, alert_version_nbr, action_type, rule_id, "
                    + "rule_version_nbr, queue_id, action_timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)";

            /** Records the context's action on its alert. */
            public void execute(final ServerTransaction txn) throws SQLException {
                final AlertContext ctx = txn.alertContext;
                final SqlConnection cnxn = ctx.sqlConnection;
                final PreparedStatement ps = cnxn.getPreparedStatement(sql);
                try {
                    ps.setLong(1, ctx.alert_id);
                    // The version is 0 for a new alert, and one more than the existing alert's
                    // version on REOPEN.
                    ps.setLong(2, ctx.versionNbr());
                    ps.setString(3, ctx.actionType.name());
                    // Rule and queue columns become SQL NULL when the context has no fired rule or
                    // no queue.
                    MetadataFactory.setInt(ps, 4, ctx.firedRule == null ? null : ctx.firedRule.base_rule_id);
                    MetadataFactory.setInt(ps, 5, ctx.firedRule == null ? null : ctx.firedRule.rule_version_nbr);
                    MetadataFactory.setLong(ps, 6, ctx.queue == null ? null : ctx.queue.queue_id);
                    ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                    // Set before the update, so that on a connection that is not in auto-commit
                    // mode the pending commit or rollback is already recorded.
                    cnxn.locksOrChangesPending = !cnxn.connection.getAutoCommit();
                    ps.executeUpdate();
                } finally {
                    // The statement goes back to the connection even when binding a value or the
                    // update throws.
                    cnxn.release(ps);
                }
            }
        }
    }

    /**
     * Publishes no statistics.
     */
    @Override
    public void accept(final Stat.Visitor visitor) {
    }

    /**
     * Holds nothing to release, and the shared set of alerted entities passes on to the next
     * service.
     */
    @Override
    public void shutdown() {
    }
}
