package com.ralnoro.finserv.common.model.domain.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A rule as it runs in a build: its id, name, build and slot, and its statistics: per metric a
 * value for each of the latest buckets (time-series indices), or one accumulated value.
 */
public class RuntimeRule {

    /**
     * The statistics kept per rule: per bucket (BKT) and accumulated (ACCUM) counts and sizes of
     * the transactions and entities it alerted on or sent to the alert review decision (ARD), and
     * of its runs that exceeded their execution time.
     */
    public enum RuleMetricType {
        RUL_ALRT_FIRED_TXN_BKTCNT, RUL_ALRT_FIRED_TXN_ACCUMCNT, RUL_ALRT_TXN_BKTSIZE, RUL_ALRT_TXN_ACCUMSIZE,
        RUL_ALRT_FIRED_ENTITY_BKTCNT, RUL_ALRT_FIRED_ENTITY_ACCUMCNT, RUL_ALRT_ENTITY_BKTSIZE, RUL_ALRT_ENTITY_ACCUMSIZE,
        RUL_ARD_FIRED_TXN_BKTCNT, RUL_ARD_FIRED_TXN_ACCUMCNT, RUL_ARD_TXN_BKTSIZE, RUL_ARD_TXN_ACCUMSIZE,
        RUL_EXECTIME_EXCEED_BKTCNT, RUL_EXECTIME_EXCEED_ACCUMCNT;

        /** An accumulated metric, as opposed to one kept per bucket. */
        public boolean isAccumulator() {
            return name().contains("_ACCUM");
        }
    }

    private Long id;
    private String name;
    private Integer buildId;
    private Integer slot;
    private final Map<String, Long> accumStats = new HashMap<String, Long>();
    /** Metric, then bucket (sorted, so the oldest is first), then value. */
    private final Map<String, TreeMap<String, Long>> bucketStats = new HashMap<String, TreeMap<String, Long>>();

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getBuildId() {
        return buildId;
    }

    public void setBuildId(final Integer buildId) {
        this.buildId = buildId;
    }

    public Integer getSlot() {
        return slot;
    }

    public void setSlot(final Integer slot) {
        this.slot = slot;
    }

    private static long count(final Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The value of a bucket metric in that bucket, or of an accumulated metric; 0 when none.
     */
    public synchronized Long getStat(final RuleMetricType type, final String bucketId) {
        Long ret = type.isAccumulator() ? accumStats.get(type.name())
                : bucketStats.containsKey(type.name()) ? bucketStats.get(type.name()).get(bucketId) : null;
        return ret == null ? Long.valueOf(0L) : ret;
    }

    /** The sum of a bucket metric over the buckets kept. */
    public synchronized long getSumBucketStats(final RuleMetricType type) {
        long ret = 0L;
        if (bucketStats.containsKey(type.name())) {
            for (Long value : bucketStats.get(type.name()).values()) {
                ret += value.longValue();
            }
        }
        return ret;
    }

    /**
     * Sets the metric's value in the bucket, keeping only the newest maxBuckets buckets; returns
     * the buckets dropped.
     */
    public synchronized Collection<String> addRollingBucketStat(final String bucketId, final int maxBuckets,
            final Object value, final String metric) {
        TreeMap<String, Long> buckets = bucketStats.get(metric);
        if (buckets == null) {
            buckets = new TreeMap<String, Long>();
            bucketStats.put(metric, buckets);
        }
        buckets.put(bucketId, Long.valueOf(count(value)));
        List<String> dropped = new ArrayList<String>();
        while (buckets.size() > Math.max(maxBuckets, 1)) {
            dropped.add(buckets.pollFirstEntry().getKey());
        }
        return dropped;
    }

    /** Adds the value to the accumulated metric and returns the new total. */
    public synchronized Long addAndGetAccumStat(final Object value, final String metric) {
        Long total = Long.valueOf(count(accumStats.get(metric)) + count(value));
        accumStats.put(metric, total);
        return total;
    }

    /**
     * Counts one transaction for the rule in the bucket (the bucket metric) and in the accumulated
     * metric, which starts again from this one when resetAccumValue is positive (a new
     * accumulation period); returns the buckets dropped.
     */
    synchronized Collection<String> count(final String bucketId, final int maxBuckets, final int resetAccumValue,
            final RuleMetricType accumulated, final RuleMetricType bucket) {
        if (resetAccumValue > 0) {
            accumStats.remove(accumulated.name());
        }
        addAndGetAccumStat(Long.valueOf(1L), accumulated.name());
        return addRollingBucketStat(bucketId, maxBuckets, Long.valueOf(getStat(bucket, bucketId).longValue() + 1L), bucket.name());
    }

    @Override
    public synchronized String toString() {
        return "rule " + id + " (build " + buildId + ", slot " + slot + ") " + accumStats + " " + bucketStats;
    }
}
