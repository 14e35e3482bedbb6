package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finserv.common.util.HashCodeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Represents a rule of a build package.
 */
public class RuleInfo implements Cloneable {

    /**
     * The unique ID of the slot this rule can be loaded to.
     */
    public final int               slot_id;

    /**
     * Rule state
     */
    public final RuleState         rule_state;

    /**
     * The rule id.
     */
    public final int               rule_id;

    /**
     * The base rule id.
     */
    public final int               base_rule_id;

    /**
     * The rule version number.
     */
    public final int               rule_version_nbr;

    /**
     * The rule name, or an empty string if none is set.
     */
    public final String            rule_name;

    /**
     * The associated build package ID
     */
    public final long              build_id;

    /**
     * The name of the rule type associated with this build.
     */
    public final String            rule_type_name;

    /**
     * The entire build this rule is in.
     */
    public RuleBuild               ruleBuild;

    /** The queue that an alert rule loads the alert to; null for other rules. */
    public QueueInfo               queue;

    /**
     * Builds the rule from one row of the Factory's queries, so the column names used here must
     * stay in both SELECT lists.
     */
    RuleInfo(final ResultSet rs) throws SQLException {
        this.base_rule_id = rs.getInt("base_rule_id");
        this.rule_id = rs.getInt("rule_id");
        this.rule_version_nbr = rs.getInt("rule_version_nbr");
        final String tmp = rs.getString("rule_name");
        // A NULL rule_name becomes an empty string, so rule_name is never null. Names are interned
        // because the same name repeats across rows and builds.
        this.rule_name = (tmp == null) ? "" : tmp.intern();
        // The state text must match a RuleState constant exactly, or valueOf throws and the whole
        // row fails.
        this.rule_state = RuleState.valueOf(rs.getString("state"));
        this.slot_id = rs.getInt("slot_id");
        this.build_id = rs.getLong("build_id");
        // Trailing characters are trimmed before interning, so padded and unpadded values of the
        // same type give one shared string.
        this.rule_type_name = SqlUtils.trimTrailing(rs, "rule_type_name").intern();
    }

    /**
     * The factory that produces {@link RuleInfo} objects.
     */
    public static final class Factory extends MetadataFactory<RuleInfo> {

        /** The statement to find all the {@link RuleInfo}s for a given build. */
        private static final String buildIdSQL   = "SELECT r.rule_id, r.base_rule_id, r.rule_version_nbr, "
                                                     + "r.queue_id, r.alert_reason, r.alert_type, r.rule_name, "
                                                     + "bp.state, bp.slot_id, bp.build_id, rt.rule_type_name "
                                                     + "FROM fcm_rule r, fcm_build_package bp, fcm_rule_type rt "
                                                     + "WHERE bp.build_id = ? "
                                                     + "AND bp.rule_id = r.rule_id "
                                                     + "AND r.rule_type_id = rt.rule_type_id "
                                                     + "AND bp.logical_del_ind = '0' "
                                                     + "AND r.logical_del_ind = '0'";

        /** The statement to find the {@link RuleInfo}s for the recent completed builds. */
        private static final String latestBuildsSQL = "SELECT r.rule_id, r.base_rule_id, r.rule_version_nbr, " +
        											  "r.queue_id, r.alert_reason, r.alert_type, r.rule_name, " +
        											  "bp.state, bp.slot_id, bp.build_id, rt.rule_type_name " +
        											  "FROM fcm_rule r, fcm_build_package bp, fcm_rule_type rt " +
        											  "WHERE bp.rule_id = r.rule_id " +
        											  "AND r.rule_type_id = rt.rule_type_id " +
        											  "AND bp.logical_del_ind = '0' " +
        											  "AND r.logical_del_ind = '0' " +
        											  "AND bp.build_id IN " +
        											  " (SELECT * FROM " +
        											  "    (SELECT build_id " +
        											  "    FROM fcm_build " +
        											  "    WHERE " +
        											  "    logical_del_ind = '0' " +
        											  "    AND build_status = 'Completed' " +
        											  "    ORDER BY lstupdt_timestamp DESC) " +
        											  "  WHERE ROWNUM < 11) " +
        											  "ORDER BY build_id, slot_id";

        /**
         * Create a new factory.
         *
         * @param db metadata database
         */
        public Factory(final SqlDatabase db) {
            // The timing stats are named after the FCM_RULE table for this database, and every
            // query this factory runs records into them.
            super(new ElapsedTimeStats(MetadataFactory.getSelectStatName(db, "FCM_RULE")));
            // Both statements are constants, so they are logged once when the factory is created
            // rather than on each query.
            if (logger.isDebugEnabled()) {
                logger.debug(latestBuildsSQL);
                logger.debug(buildIdSQL);
            }
        }

        /**
         * Get an {@link ArrayList} containing the rules of each of the most
         * recent completed builds.
         *
         * @param cnxn database connection
         * @param queueData queue data
         * @return up to 10 {@link RuleBuild}s as a {@link ArrayList}
         * @throws SQLException if there is a database error
         */
        public ArrayList<RuleBuild> getRecentRuleBuilds(final SqlConnection cnxn,
                final MetadataService.QueueData queueData) throws SQLException {
            // Relies on latestBuildsSQL ordering by build_id, which keeps each build's rows
            // together. Without that order, one build would be split into several RuleBuilds.
            final ArrayList<RuleBuild> rv = new ArrayList<RuleBuild>();
            // -1 never matches a real build_id, so the first row always starts a new group.
            long lastBuildId = -1L;
            final ArrayList<RuleInfo> rules = new ArrayList<RuleInfo>();
            for (final RuleInfo rule : execute(cnxn, latestBuildsSQL, stats)) {
                if (rule.build_id != lastBuildId) {
                    // Skips the empty flush on the first row, when no build has been collected
                    // yet.
                    if (!rules.isEmpty()) {
                        rv.add(new RuleBuild(lastBuildId, rules, queueData));
                    }
                    lastBuildId = rule.build_id;
                    rules.clear();
                }
                rules.add(rule);
            }
            // The last group has no following build_id change to trigger its flush, so it is added
            // here. If there are no rows, the result is an empty list.
            if (!rules.isEmpty()) {
                rv.add(new RuleBuild(lastBuildId, rules, queueData));
            }
            return rv;
        }

        /** Does a given {@code buildId} exist in the DB? */
        private static final String buildExistsSQL = "SELECT 1 FROM fcm_build WHERE build_id=?";

        /** Does the given {@code buildId} exist in the DB? */
        private static boolean buildExists(final long buildId, final SqlConnection cnxn) throws SQLException {
            // The statement is always released in the finally block, even if setLong or
            // executeQuery throws.
            final PreparedStatement stmt = cnxn.getPreparedStatement(buildExistsSQL);
            try {
                stmt.setLong(1, buildId);
                final ResultSet rs = stmt.executeQuery();
                // Any row means the build exists. logical_del_ind is not checked, so a logically
                // deleted build still counts.
                final boolean rv = rs.next();
                rs.close();
                return rv;
            } finally {
                cnxn.release(stmt);
            }
        }

        /**
         * Get the rules for a specific build.
         *
         * @param buildId DB build id
         * @param cnxn database connection
         * @param queueData queue data
         * @return the rules
         * @throws SQLException if there is a database error
         * @throws ConfigurationException if the build has no rules and does
         *         not exist
         */
        public RuleBuild getRulesForBuild(final long buildId, final SqlConnection cnxn,
                final MetadataService.QueueData queueData) throws SQLException {
            final PreparedStatement stmt = cnxn.getPreparedStatement(buildIdSQL);
            try {
                stmt.setLong(1, buildId);
                final ArrayList<RuleInfo> rules = execute(stmt, stats);
                // The existence query runs only when no rules came back. An existing build with no
                // active rules returns an empty RuleBuild instead of throwing.
                if (rules.isEmpty() && !buildExists(buildId, cnxn)) {
                    throw new ConfigurationException("Build " + buildId + " doesn't exist.");
                }
                return new RuleBuild(buildId, rules, queueData);
            } finally {
                cnxn.release(stmt);
            }
        }

        /**
         * Picks the class per row: a NULL or empty alert_type gives a plain RuleInfo, anything
         * else gives an AlertRule. An alert_type that names no EntityType makes valueOf throw.
         */
        @Override
        protected RuleInfo construct(final ResultSet rs) throws SQLException {
            final String alertType = SqlUtils.trimTrailingOrNull(rs, "alert_type");
            if (alertType == null || alertType.isEmpty()) {
                return new RuleInfo(rs);
            }

            return new AlertRule(EntityType.valueOf(alertType), rs);
        }
    }

    /**
     * Represents a rule that loads alerts to a {@link QueueInfo queue}.
     */
    public static class AlertRule extends RuleInfo {

        public final Long       queue_id;

        /**
         * The alert entity type.
         */
        public final EntityType alert_type;

        /** User-friendly reason or description for the alert. */
        public final String     alert_reason;

        AlertRule(final EntityType entityType, final ResultSet rs) throws SQLException {
            super(rs);
            this.alert_type = entityType;
            // getLong returns 0 for SQL NULL, so after boxing queue_id is 0 in that case, not
            // null.
            this.queue_id = rs.getLong("queue_id");

            this.alert_reason = SqlUtils.trimTrailing(rs, "alert_reason");
        }

        @Override
        public String toString() {
            final String parent = super.toString();
            // The extra 100 characters only pre-size the buffer for the three appended fields.
            final StringBuilder sb = new StringBuilder(parent.length() + 100);
            sb.append(parent);
            sb.append(" queue_id=").append(this.queue_id);
            sb.append(" alert_type=").append(this.alert_type);
            sb.append(" alert_reason='").append(this.alert_reason).append('\'');
            return sb.toString();
        }
    }

    /**
     * Uses only rule_id and rule_version_nbr, the same fields equals compares, so equal rules
     * always share a hash.
     */
    @Override
    public int hashCode() {
        int rv = 23;
        rv = HashCodeUtil.hash(rv, rule_id);
        rv = HashCodeUtil.hash(rv, rule_version_nbr);
        return rv;
    }

    /**
     * Slot, build and state are not compared, so the same rule version loaded in two builds or
     * slots counts as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        final RuleInfo tmp = (RuleInfo) obj;
        return this.rule_id == tmp.rule_id && this.rule_version_nbr == tmp.rule_version_nbr;
    }

    /**
     * The copy is shallow, so the clone shares ruleBuild and, for an AlertRule, queue with the
     * original. The catch cannot run, because this class implements Cloneable.
     */
    @Override
    public RuleInfo clone() {
        try {
            return (RuleInfo) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Prints "null" for the build until ruleBuild is assigned.
     */
    @Override
    public String toString() {
        return ruleBuild + " rule " + rule_id + " [" + rule_name + "] in slot " + slot_id;
    }
}
