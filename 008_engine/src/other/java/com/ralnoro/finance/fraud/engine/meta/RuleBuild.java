/*
 * Maps the rule slot numbers of one rule build to their rules and per-slot firing counters, and
 * keeps a bitmap of slots whose execution is disabled. The full constructor places each rule at
 * its slot and attaches its alert queue. It takes counters from soft-valued caches keyed by rule,
 * so rules equal as cache keys share a counter. The copy constructor clones rules from a previous
 * build, reattaches queues and applies changed operational states, while sharing that build's
 * counter arrays. RuleFired walks one region of a transaction's RRF bitmap and calls ruleFired for
 * each set bit whose slot resolves to a rule.
 */
package com.ralnoro.finance.fraud.engine.meta;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class RuleBuild implements Stat.Visitable {

    private static final Logger logger = Logger.getLogger(RuleBuild.class);

    /**
     * Names of up to 32 characters are kept whole; a 40-character name becomes its first 29
     * characters plus "...", which is 32 characters.
     */
    private static String trimRuleName(String nm) {
        return nm.length() <= 32 ? nm : (nm.substring(0, 29) + "...");
    }

    /**
     * Soft values allow an unreferenced counter to be reclaimed under memory pressure; the next
     * lookup then loads a new one starting from scratch.
     */
    private static final LoadingCache<RuleInfo.AlertRule,CountStatistic> alertFiredStatsCache =
        CacheBuilder.newBuilder().softValues().build(new CacheLoader<RuleInfo.AlertRule,CountStatistic>() {
            @Override
            public CountStatistic load(RuleInfo.AlertRule key) throws Exception {
                // Built from the base rule id, so for type Fraud, base id 12 and version 3 this
                // gives "FraudRule.12.3 Alert [name]".
                String nm = key.rule_type_name + "Rule." + key.base_rule_id + "." + key.rule_version_nbr + " Alert [" +
                    trimRuleName(key.rule_name) + "]";
                return new CountStatistic(nm);
            }
        });

    private static final LoadingCache<RuleInfo,CountStatistic> actionFiredStatsCache =
        CacheBuilder.newBuilder().softValues().build(new CacheLoader<RuleInfo,CountStatistic>() {
            @Override
            public CountStatistic load(RuleInfo key) throws Exception {
                // The action counter uses rule_id, not base_rule_id, and the word "Fired", keeping
                // its name apart from the alert counter's.
                String nm = key.rule_type_name + "Rule." + key.rule_id + "." + key.rule_version_nbr + " Fired [" +
                    trimRuleName(key.rule_name) + "]";
                return new CountStatistic(nm);
            }
        });

    /**
     * Slot 0 is never used, so arrays can be indexed directly by slot_id from 1 to 3000.
     */
    private static final int slotLimit = 3000+1; // slots are 1-based

    public final long build_id;
    private final RuleInfo[] ruleBySlot;

    public final CountStatistic[] alertFiredBySlot;
    public final CountStatistic[] actionFiredBySlot;

    public static abstract class RuleFired {

        /**
         * 3001/8 is 375 in integer division, and 375 bytes hold 3000 bits, one per slot.
         */
        private static final int REGION_LENGTH = slotLimit/8;

        protected RuleFired() {}

        /*
        The RRF segment is a series of 4 bitmaps. Each bitmap is 375 bytes and can represent 3000 slots.

        To find the region for a particular slot, divide (slot_id - 1) by 8 (ignoring the remainder),
        to get an index into a containing byte array, and use the appropriate offset as defined below.
        The bit mask is created by shifting bit 0x80 the remainder(slot_id - 1, 8) positions to the right.
         */
        public enum Type {

            /**
             * Each offset is 8 plus its region start: ANY 8, USER_VARIABLE 383, ALERT 758,
             * EXECUTION_DSIABLED 1133.
             */
            ANY(0),
            USER_VARIABLE(REGION_LENGTH),
            ALERT(2*REGION_LENGTH),
            EXECUTION_DSIABLED(3*REGION_LENGTH);

            public final int offset;

            private Type(int offset) {
                this.offset = 8 + offset;
            }
        }

        /**
         * Index i is the mask for (slot_id - 1) % 8, with the most significant bit first.
         */
        private static final byte[] RRF_BITMASK = {
            (byte)0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1
        };

        /**
         * Scans the 375 bytes of one region and resolves each set bit to a slot. For example, the
         * byte at offset+2 holding 0x41 gives base 16; bit i=1 gives slot 18 and bit i=7 gives
         * slot 24. Slots with no rule are logged by getRuleBySlot and skipped.
         */
        public void visitFiredRules(ServerTransaction txn, Type type) {
            byte[] rrf = txn.getSegment(SegmentType.RRF);
            // With no RRF segment there are no fired rules to report.
            if (rrf == null) {
                return;
            }
            RuleBuild rb = txn.alertService.metadataView.getRuleBuild(txn);
            int pos = type.offset;
            for (int end = pos + REGION_LENGTH; pos < end; ++pos) {
                // The byte is sign-extended to an int, but only a zero or nonzero masked result is
                // tested, so 0x80 bits are still found.
                int cell = rrf[pos];
                if (cell != 0) {
                    int slot_id = (pos - type.offset) << 3;
                    for (int i = 0; i < RRF_BITMASK.length; ++i) {
                        int masked = RRF_BITMASK[i] & cell;
                        if (masked != 0) {
                            RuleInfo rule = rb.getRuleBySlot(slot_id + i + 1);
                            if (rule != null) {
                                ruleFired(txn, rule);
                            }
                        }
                    }
                }
            }
        }

        protected abstract void ruleFired(ServerTransaction txn, RuleInfo rule);
    }

    /**
     * Uses the same bit layout as an RRF region: slot s lives in byte (s-1)/8 under mask
     * RRF_BITMASK[(s-1)%8].
     */
    public final byte[] executionDisabledBits = new byte[RuleFired.REGION_LENGTH];

    @Override
    public String toString() {
        return "build " + build_id;
    }

    /**
     * The counter arrays are shared with prev rather than copied, while the slot array and each
     * rule are cloned, so prev's rules are not changed. A null ruleData or queueData skips that
     * part of the refresh.
     */
    public RuleBuild(RuleBuild prev, MetadataService.RuleData ruleData, MetadataService.QueueData queueData) {
        this.build_id = prev.build_id;
        this.ruleBySlot = prev.ruleBySlot.clone();
        this.actionFiredBySlot = prev.actionFiredBySlot;
        this.alertFiredBySlot = prev.alertFiredBySlot;
        System.arraycopy(prev.executionDisabledBits, 0, executionDisabledBits, 0, executionDisabledBits.length);
        for (int i = 0, count = ruleBySlot.length; i < count; ++i) {
            RuleInfo rule = ruleBySlot[i];
            if (rule != null) {
                rule = rule.clone();
                rule.ruleBuild = this;
                if (queueData != null && (rule instanceof RuleInfo.AlertRule)) {
                    RuleInfo.AlertRule alertRule = (RuleInfo.AlertRule)rule;
                    alertRule.queue = queueData.queues.get(alertRule.queue_id);
                    // The continue skips the store below, so this slot keeps the rule object
                    // copied from prev.
                    if (alertRule.queue == null) {
                       missingQueue(alertRule);
                       continue;
                    }
                    else if (alertRule.queue.logical_del_ind) {
                       deletedQueue(alertRule);
                    }
                }
                if (ruleData != null) {
                    String operationalState = ruleData.operationalState.get(rule.rule_id);
                    // A changed state sets or clears the slot's bit. For slot 10, byte (10-1)>>3
                    // is 1 and bit 9%8 is 1, so the mask is 0x40.
                    if (!rule.operationalState.equals(operationalState)) {
                        String label;
                        final int nthByte = (rule.slot_id-1) >> 3;
                        final int nthBit = (rule.slot_id-1) % 8;
                        if (operationalState.equals(OperationalState.EXECUTION_DISABLED.getValue())) {
                            label = OperationalState.EXECUTION_DISABLED.getLabel();
                            executionDisabledBits[nthByte] |= RuleFired.RRF_BITMASK[nthBit];
                        }
                        else {
                            label = OperationalState.EXECUTION_ENABLED.getLabel();
                            executionDisabledBits[nthByte] &= (byte)~RuleFired.RRF_BITMASK[nthBit];
                        }
                        logger.info(
                            "RuleBuild[" + build_id + "] " + label + " for rule " +
                            rule.base_rule_id + "." + rule.rule_version_nbr + "-" + rule.rule_name);
                        rule.operationalState = operationalState;
                    }
                }
                ruleBySlot[i] = rule;
            }
        }
    }

    /**
     * The value is compared against rule.operationalState strings, and the label is used in logs
     * and as a key in the rule counts.
     */
    public enum OperationalState {
        EXECUTION_ENABLED("0", "Execution enabled"),
        EXECUTION_DISABLED("1", "Execution disabled");
        private String value;
        private String label;

        private OperationalState(String value, String label) {
            this.value = value;
            this.label = label;
        }

        String getValue() { return value; }
        String getLabel() { return label; }
    }

    private static void deletedQueue(RuleInfo.AlertRule r) {
        if (logger.isInfoEnabled()) {
            logger.info(r + " now refers to deleted " + r.queue);
        }
    }

    private static void missingQueue(RuleInfo.AlertRule r) {
        logger.error("ignoring " + r + " because it uses non-existent queue_id " + r.queue_id);
    }

    /**
     * Alert rules whose queue_id is not found are left out entirely: they get no slot and are not
     * counted. The counts map holds one entry per rule type plus one for the execution-disabled
     * label, and they are logged in HashMap order.
     */
    public RuleBuild(
        long buildId,
        Collection<RuleInfo> rules,
        MetadataService.QueueData queueData)
    {
        this.build_id = buildId;
        HashMap<String,AtomicInteger> cnts = new HashMap<String,AtomicInteger>();
        this.ruleBySlot = new RuleInfo[slotLimit];
        alertFiredBySlot = new CountStatistic[slotLimit];
        actionFiredBySlot = new CountStatistic[slotLimit];
        for (RuleInfo rule : rules) {
            if (rule instanceof RuleInfo.AlertRule) {
                RuleInfo.AlertRule arule = (RuleInfo.AlertRule)rule;
                arule.queue = queueData.queues.get(arule.queue_id);
                if (arule.queue == null) {
                   missingQueue(arule);
                   continue;
                }
                else {
                   if (arule.queue.logical_del_ind) {
                      deletedQueue(arule);
                   }
                   // Only alert rules get an alert counter, so alert slots for other rules stay
                   // null.
                   alertFiredBySlot[rule.slot_id] = alertFiredStatsCache.getUnchecked(arule);
                }
            }
            AtomicInteger cnt = cnts.get(rule.rule_type_name);
            if (cnt == null) {
                cnt = new AtomicInteger();
                cnts.put(rule.rule_type_name, cnt);
            }
            cnt.incrementAndGet();
            rule.ruleBuild = this;
            // slot_id is expected to be from 1 to 3000; a larger value overflows the arrays, and
            // slot 0 gives a byte index of -1.
            ruleBySlot[rule.slot_id] = rule;
            actionFiredBySlot[rule.slot_id] = actionFiredStatsCache.getUnchecked(rule);
            final int nthByte = (rule.slot_id-1) >> 3;
            final int nthBit = (rule.slot_id-1) % 8;
            if (rule.operationalState.equals(OperationalState.EXECUTION_DISABLED.getValue())) {
                cnt = cnts.get(OperationalState.EXECUTION_DISABLED.getLabel());
                if (cnt == null) {
                    cnt = new AtomicInteger();
                    cnts.put(OperationalState.EXECUTION_DISABLED.getLabel(), cnt);
                }
                cnt.incrementAndGet();
                executionDisabledBits[nthByte] |= RuleFired.RRF_BITMASK[nthBit];
            }
        }
        // For example, build 42 with two rules of one type logs "[42] defined with 2 Fraud Rules".
        StringBuilder sb = new StringBuilder("[" + buildId + "] defined with");
        if (cnts.isEmpty()) {
            sb.append(" 0 rules");
        }
        else {
            NumberFormat format = NumberFormat.getIntegerInstance();
            for (Map.Entry<String, AtomicInteger> entry : cnts.entrySet()) {
                sb.append(' ').append(format.format(entry.getValue().get()));
                sb.append(' ').append(entry.getKey()).append(" Rules");
            }
        }
        logger.info(sb);
    }

    /**
     * Returns null for an empty slot, after logging an error naming the build and slot.
     */
    @CheckForNull
    public RuleInfo getRuleBySlot(int slot) {
        RuleInfo rv = ruleBySlot[slot];
        if (rv == null) {
            logger.error("Build " + build_id + " has no rule defined for slot " + slot);
        }
        return rv;
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        visitor.visit(actionFiredBySlot);
        visitor.visit(alertFiredBySlot);
    }
}
