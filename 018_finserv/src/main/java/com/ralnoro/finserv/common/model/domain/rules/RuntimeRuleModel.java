package com.ralnoro.finserv.common.model.domain.rules;

import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The rules of the builds, loaded through the DAO, and their rolling statistics.
 */
public class RuntimeRuleModel {
    private static final Logger trace = Logger.getLogger(RuntimeRuleModel.class);
    private static final String GET_ALL_RUNTIME_RULES = "getAllRuntimeRules";

    private final DAO dao;
    private List<RuntimeRule> rules;

    public RuntimeRuleModel(final DAO dao) {
        this.dao = dao;
    }

    public void init() {
        rules = dao.getAll(GET_ALL_RUNTIME_RULES, null, RuntimeRule.class);
    }

    /** True before init has run, or when no build holds a rule. */
    public boolean isEmpty() {
        return rules == null || rules.isEmpty();
    }

    /** The rule of that id in that build; null when the build does not hold it. */
    public RuntimeRule getActiveRtRule(final Long ruleId, final Integer buildId) {
        for (RuntimeRule rule : rules) {
            if (rule.getId().equals(ruleId) && rule.getBuildId().equals(buildId)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Counts the transaction for each rule of the build in the given slots (fired, alerted, over
     * time); metrics are the accumulated metric, then the bucket one. Returns the buckets dropped.
     */
    public Collection<String> updateRollingStats(final List<Integer> slots, final Integer buildNum, final int maxBuckets,
            final String bucketId, final Set<RuntimeRule> updatedRules, final int resetAccumValue,
            final RuntimeRule.RuleMetricType[] metrics) {
        Set<String> dropped = new TreeSet<String>();
        for (RuntimeRule rule : rules) {
            if (rule.getBuildId().equals(buildNum) && slots.contains(rule.getSlot())) {
                dropped.addAll(rule.count(bucketId, maxBuckets, resetAccumValue, metrics[0], metrics[1]));
                updatedRules.add(rule);
            }
        }
        return dropped;
    }

    /**
     * Counts the transaction in the size metrics (accumulated, then bucket) of each rule of the
     * build that ran on it: every rule whose slot is not disabled. Returns the buckets dropped.
     */
    public Collection<String> updateRollingStats(final List<Integer> disabledSlots, final String multiOrgNodeKey,
            final Map<Long, Object> txComponents, final Integer buildNum, final Set<RuntimeRule> updatedRules,
            final int maxBuckets, final String bucketId, final int resetAccumValue,
            final RuntimeRule.RuleMetricType[] metrics) {
        List<Integer> ran = new ArrayList<Integer>();
        for (RuntimeRule rule : rules) {
            if (rule.getBuildId().equals(buildNum) && !disabledSlots.contains(rule.getSlot())) {
                ran.add(rule.getSlot());
            }
        }
        return updateRollingStats(ran, buildNum, maxBuckets, bucketId, updatedRules, resetAccumValue, metrics);
    }

    /** Logs every rule with its statistics, at debug level. */
    public void dumpRules() {
        if (trace.isDebugEnabled()) {
            for (RuntimeRule rule : rules) {
                trace.debug(rule);
            }
        }
    }
}
