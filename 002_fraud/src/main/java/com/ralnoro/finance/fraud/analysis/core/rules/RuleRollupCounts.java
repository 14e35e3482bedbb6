/*
 * Takes indexed records and decodes three segments from each one into reused segment objects. It
 * then feeds their slot data into the runtime rule model's rolling statistics for the record's
 * bucket. Each rule whose statistics changed becomes one output map holding its per-bucket and
 * accumulated metrics, and all such maps for one record go to the downstream callback as one
 * batch. How accumulated metrics are filled depends on the accumulator operation flags fixed at
 * construction, and bucket ids returned for purging are handed to the rule index model. Segment
 * objects, the component map and the updated-rule set are instance state reused by every record,
 * so one instance must not process two records at once.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule.RuleMetricType;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;
import com.ralnoro.finserv.common.model.domain.transactions.RRFSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SMHSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SRPSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class RuleRollupCounts extends AbstractResultCallback<IndexableMap> {
    private static final Logger                  trace               = Logger
                                                                             .getLogger(RuleRollupCounts.class);

    /**
     * Downstream consumer. It receives one batch per input record, and only when at least one rule
     * was updated.
     */
    private final ResultCallback<IndexableMap>   cb;
    private final TypeModel                      typeModel;
    private final RuntimeRuleModel               runtimeRuleModel;
    /**
     * Scratch map that getTrxComponents clears and refills for each record. The same instance is
     * returned each time, so its contents are valid only until the next record is processed.
     */
    private Map<Long, Object>                    txComponents        = new HashMap<>();
    /**
     * The three segment objects are reset and refilled for every record rather than allocated per
     * record.
     */
    private final RRFSegment                     rrfSegment          = new RRFSegment();
    private final SMHSegment                     smhSegment          = new SMHSegment();
    private final SRPSegment                     srpSegment          = new SRPSegment();
    /**
     * Rules touched by the rolling-stat updates of the current record. The updateRollingStats
     * calls fill it, and it is cleared at the start of each record so that only those rules are
     * emitted.
     */
    private final Set<RuntimeRule>               updatedRules        = new HashSet<>();

    private final RuleIndexModel                 ruleIndexModel;
    private final RuleIndexConfig                cfg;
    /**
     * Bucket limit passed unchanged to every updateRollingStats call.
     */
    private final int                            maxBuckets;

    /**
     * These flags choose how the ACCUMCNT and ACCUMSIZE fields are filled. The blocks that test
     * them run in the order time, equate, sum and write the same keys, so if more than one flag is
     * set the later block's value is the one kept.
     */
    private final boolean                        isTimeAccumOpType;
    private final boolean                        isEquateAccumOpType;
    private final boolean                        isSumAccumOpType;

    public RuleRollupCounts(RuleIndexConfig cfg,
            ResultCallback<IndexableMap> bcb, TypeModel typeModel,
            RuleIndexModel ruleIndexModel, IndexSessionFactory factory) {

        this.cb = bcb;
        this.typeModel = typeModel;
        this.runtimeRuleModel = typeModel.getRuntimeRuleModel();
        this.ruleIndexModel = ruleIndexModel;
        this.cfg = cfg;
        // The retention setting read from config serves as the bucket limit.
        this.maxBuckets = cfg.getTimeSeriesRetentionMinToKeep();
        this.isTimeAccumOpType = this.ruleIndexModel.isTimeAccumOpType();
        this.isEquateAccumOpType = this.ruleIndexModel.isEquateAccumOpType();
        this.isSumAccumOpType = this.ruleIndexModel.isSumAccumOpType();
        if (trace.isDebugEnabled()) {
            trace.debug("Accumulator Operation Type:"
                    + this.ruleIndexModel.getAccumOpType());
        }
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        // Each record is handled on its own, so a list of N records can produce up to N separate
        // downstream batches.
        for (IndexableMap data : dataList) {
            callback(data);
        }

    }

    /**
     * Builds a map from field-type id to value for nine header-segment fields. Each id is looked
     * up in the type model by the segment field's enum name, and the map goes to the
     * component-aware updateRollingStats overload.
     */
    private Map<Long, Object> getTrxComponents(SMHSegment data) {
        // Clearing first keeps values from the previous record out of this one.
        txComponents.clear();
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_TRAN_TYPE.name()).getId(),
                data.getSmhTranType());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_CUST_TYPE.name()).getId(),
                data.getSmhCustType());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_ACCT_TYPE.name()).getId(),
                data.getSmhAcctType());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_AUTHENTICATE_MTD.name()).getId(),
                data.getSmhAuthenticateMtd());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_CHANNEL_TYPE.name()).getId(),
                data.getSmhChannelType());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_ACTIVITY_TYPE.name()).getId(),
                data.getSmhActivityType());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_ACTIVITY_DETAIL1.name()).getId(),
                data.getSmhActivityDetail1());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_ACTIVITY_DETAIL2.name()).getId(),
                data.getSmhActivityDetail2());
        txComponents.put(typeModel.getFieldTypeModel()
                .get(SMHSegment.SMH_ACTIVITY_DETAIL3.name()).getId(),
                data.getSmhActivityDetail3());
        return txComponents;
    }

    @Override
    public void callback(IndexableMap data) {
        // taskMap collects one output map per updated rule. Because purgeBucketIds is a TreeSet,
        // purge ids returned by several updates are de-duplicated and sorted.
        List<IndexableMap> taskMap = new ArrayList<>();
        TreeSet<String> purgeBucketIds = new TreeSet<>();

        // Each segment object is reset before decoding, so fields missing from this record do not
        // keep values from the previous one.
        SMHSegment smhSeg = SMHSegment.valueOf(data, smhSegment.reset());
        RRFSegment rrfSeg = RRFSegment.valueOf(data, rrfSegment.reset());
        SRPSegment srpSeg = SRPSegment.valueOf(data, srpSegment.reset());

        // The record's index name serves as the bucket id for all stat reads and writes below, and
        // it also becomes the index of every output map.
        String bucketId = data.index();
        Map<Long, Object> txComponentTypes = getTrxComponents(smhSeg);
        // This must happen before updateAllStats, which adds to the set; otherwise rules from
        // earlier records would be emitted again.
        updatedRules.clear();
        // The value is 1 when the rule index model reports the bucket as new and -1 otherwise. It
        // is passed unchanged into all five rolling-stat updates.
        int resetAccumValue = ruleIndexModel.isNew(bucketId) ? 1 : -1;
        updateAllStats(purgeBucketIds, smhSeg, rrfSeg, srpSeg, bucketId,
                txComponentTypes, resetAccumValue);
        // Runs for every record, whatever the log level.
        runtimeRuleModel.dumpRules();
        if (trace.isDebugEnabled()) {
            trace.debug("ResetAccumValues: " + resetAccumValue + " bktId="
                    + bucketId + " accumBktId="
                    + ruleIndexModel.getCurrentAccumulatorBucket());
            trace.debug("Rule Indices:" + ruleIndexModel.getRuleIndices().size()
                    + " " + ruleIndexModel.getRuleIndices());
            trace.trace("Updated Rules:" + updatedRules);
            trace.debug("Purge Buckets:" + purgeBucketIds);
        }

        // Each updated rule gets a fresh map filled from four metric groups. The groups write
        // different keys, so their order does not matter.
        for (RuntimeRule r : updatedRules) {
            ESIndexableMap esMap = new ESIndexableMap();
            updateArdIndexStats(bucketId, r, esMap);
            updateAlrtIndexStats(bucketId, r, esMap);
            updateEntityIndexStats(bucketId, r, esMap);
            updateRuleTimeExceedIndexStats(bucketId, r, esMap);

            // The record's DBTABLE value is copied onto every rule map built from it.
            esMap.put("DBTABLE", data.get("DBTABLE"));
            esMap.id(String.valueOf(r.getId()));
            // The type is the rule id integer-divided by 10^14 and written in decimal; for
            // example, id 1234567890123456 gives type "12".
            esMap.type(String.format("%d", r.getId() / 100000000000000L));
            esMap.index(data.index());
            esMap.put("RUL_BUILD_ID", r.getBuildId());
            taskMap.add(esMap);
            if (trace.isDebugEnabled()) {
                debugRules(esMap);
            }
        }
        // Purge ids are recorded even when no rule was updated and nothing is sent downstream.
        ruleIndexModel.addPurgeIndices(purgeBucketIds);
        // An empty batch is not forwarded.
        if (!taskMap.isEmpty()) {
            cb.callback(taskMap);
        }
    }

    /**
     * Logs the full text of the map only when its id appears in the configured debug list. An
     * IOException while rendering ends this logging and does not affect processing.
     */
    private void debugRules(ESIndexableMap esMap) {
        try {
            for (String rid : cfg.getDebugRuleIdList()) {
                if (esMap.id().equals(rid)) {
                    trace.debug(esMap.id() + ":" + esMap.toText());
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Always writes the bucket count for the current bucket. The accumulated count is then filled
     * by mode: time reads the stored accumulated stat for the bucket, equate copies the bucket
     * count, and sum takes getSumBucketStats of the bucket-count metric, which is not given a
     * bucket id.
     */
    private void updateRuleTimeExceedIndexStats(String bucketId, RuntimeRule r,
            ESIndexableMap esMap) {
        esMap.put(
                RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT.name(),
                r.getStat(RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT,
                        bucketId));
        if (isTimeAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT,
                            bucketId));
        }
        if (isEquateAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT,
                            bucketId));
        }
        if (isSumAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT
                            .name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT));
        }
    }

    /**
     * Uses the same three-mode scheme as the execution-time metrics, but with two metric pairs:
     * fired entity count and entity size. Each has a bucket value and an accumulated value.
     */
    private void updateEntityIndexStats(String bucketId, RuntimeRule r,
            ESIndexableMap esMap) {
        esMap.put(
                RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT.name(),
                r.getStat(
                        RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT,
                        bucketId));
        esMap.put(RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE.name(),
                r.getStat(RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE,
                        bucketId));
        if (isTimeAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE,
                            bucketId));
        }
        // In equate mode the accumulated fields simply repeat the current bucket's values.
        if (isEquateAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(),
                    r.getStat(RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE,
                            bucketId));
        }
        if (isSumAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT
                            .name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE));
        }
    }

    /**
     * Same scheme as the entity stats, applied to the fired-transaction count and transaction-size
     * metrics of the alert group.
     */
    private void updateAlrtIndexStats(String bucketId, RuntimeRule r,
            ESIndexableMap esMap) {
        esMap.put(
                RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT.name(),
                r.getStat(
                        RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT,
                        bucketId));
        esMap.put(RuntimeRule.RuleMetricType.RUL_ALRT_TXN_BKTSIZE.name(),
                r.getStat(RuntimeRule.RuleMetricType.RUL_ALRT_TXN_BKTSIZE,
                        bucketId));
        if (isTimeAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE,
                            bucketId));
        }
        if (isEquateAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(),
                    r.getStat(RuntimeRule.RuleMetricType.RUL_ALRT_TXN_BKTSIZE,
                            bucketId));
        }
        if (isSumAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ALRT_TXN_BKTSIZE));
        }
    }

    /**
     * Same scheme again, applied to the fired-transaction count and transaction-size metrics of
     * the ARD group.
     */
    private void updateArdIndexStats(String bucketId, RuntimeRule r,
            ESIndexableMap esMap) {
        esMap.put(
                RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT.name(),
                r.getStat(
                        RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT,
                        bucketId));
        esMap.put(RuntimeRule.RuleMetricType.RUL_ARD_TXN_BKTSIZE.name(),
                r.getStat(RuntimeRule.RuleMetricType.RUL_ARD_TXN_BKTSIZE,
                        bucketId));
        if (isTimeAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ARD_TXN_ACCUMSIZE,
                            bucketId));
        }
        if (isEquateAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getStat(
                            RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT,
                            bucketId));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(),
                    r.getStat(RuntimeRule.RuleMetricType.RUL_ARD_TXN_BKTSIZE,
                            bucketId));
        }
        if (isSumAccumOpType) {
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT
                            .name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT));
            esMap.put(
                    RuntimeRule.RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(),
                    r.getSumBucketStats(
                            RuntimeRule.RuleMetricType.RUL_ARD_TXN_BKTSIZE));
        }
    }

    /**
     * Makes five rolling-stat updates for the current bucket. Each one names its metric pair as
     * accumulated first, then bucket. All of them add affected rules to updatedRules and return
     * bucket ids to purge, which are merged into purgeBucketIds.
     */
    private void updateAllStats(TreeSet<String> purgeBucketIds,
            SMHSegment smhSeg, RRFSegment rrfSeg, SRPSegment srpSeg,
            String bucketId, Map<Long, Object> txComponentTypes,
            int resetAccumValue) {
        // The first three updates take slot data from the SRP or RRF segment together with the RRF
        // build number.
        purgeBucketIds.addAll(runtimeRuleModel.updateRollingStats(
                srpSeg.getRuleTimeCrossedFiredSlots(),
                rrfSeg.getRrfBuildNum(),
                maxBuckets,
                bucketId,
                updatedRules,
                resetAccumValue,
                new RuleMetricType[] {
                        RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT,
                        RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT }));
        purgeBucketIds.addAll(runtimeRuleModel.updateRollingStats(
                rrfSeg.getArdFiredSlots(), rrfSeg.getRrfBuildNum(), maxBuckets,
                bucketId, updatedRules, resetAccumValue, new RuleMetricType[] {
                        RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT,
                        RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT }));
        purgeBucketIds
                .addAll(runtimeRuleModel.updateRollingStats(
                        rrfSeg.getAlertCreatedSlots(), rrfSeg.getRrfBuildNum(),
                        maxBuckets, bucketId, updatedRules, resetAccumValue,
                        new RuleMetricType[] {
                                RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT,
                                RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT }));
        // The last two updates use a different overload: arguments come in a different order, and
        // the multi-org node key and component map are added. Both pass the same
        // rule-execution-disabled data and differ only in which size metrics they update.
        purgeBucketIds
                .addAll(runtimeRuleModel.updateRollingStats(
                        rrfSeg.getRuleExecutionDisabled(),
                        smhSeg.getSmhMultiOrgNodeKey(), txComponentTypes,
                        rrfSeg.getRrfBuildNum(), updatedRules, maxBuckets,
                        bucketId, resetAccumValue, new RuleMetricType[] {
                                RuleMetricType.RUL_ARD_TXN_ACCUMSIZE,
                                RuleMetricType.RUL_ARD_TXN_BKTSIZE }));
        purgeBucketIds
                .addAll(runtimeRuleModel.updateRollingStats(
                        rrfSeg.getRuleExecutionDisabled(),
                        smhSeg.getSmhMultiOrgNodeKey(), txComponentTypes,
                        rrfSeg.getRrfBuildNum(), updatedRules, maxBuckets,
                        bucketId, resetAccumValue, new RuleMetricType[] {
                                RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE,
                                RuleMetricType.RUL_ALRT_TXN_BKTSIZE }));

    }

    /**
     * Only the downstream callback is flushed; this class holds no pending output of its own.
     */
    @Override
    public void flush() {
        cb.flush();
    }

}
