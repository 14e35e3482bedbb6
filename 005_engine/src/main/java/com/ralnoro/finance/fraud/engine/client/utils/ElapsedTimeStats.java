/*
 * Gathers a count, an error count, the total, minimum and maximum times, and a five-bucket
 * histogram, all under the object's own lock so many threads can record into one instance. A
 * caller takes nanoTime() before the operation, passes it to addElapsedTime afterwards, and
 * reports failures through error. Snapshots copy the fields under the source's lock. Interval
 * differences subtract an earlier snapshot, and summary adds many statistics together. printValues
 * shows times in milliseconds, with bucket counts or percentages when the print context asks.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Count, errors and elapsed times of an operation, with the times sorted into buckets by decade
 * of milliseconds: under 1 ms, under 10 ms, under 100 ms, under 1 s, and longer. The live
 * statistic is updated by many threads; {@link #toJMX()} copies it.
 */
public class ElapsedTimeStats extends Stat {
    private static final long serialVersionUID = 1L;

    /**
     * Exclusive upper limits in nanoseconds for 1 ms, 10 ms, 100 ms and 1 s; the last limit takes
     * the longer times.
     */
    private static final long[] BUCKET_LIMITS = { 1000000L, 10000000L, 100000000L, 1000000000L, Long.MAX_VALUE };
    /**
     * Matched to BUCKET_LIMITS by index, so both arrays must keep the same length.
     */
    private static final String[] BUCKET_NAMES = { "<1ms", "<10ms", "<100ms", "<1s", ">=1s" };

    private long count;
    private long errorCount;
    private long totalNanos;
    /**
     * Starts at Long.MAX_VALUE so the first time recorded becomes the minimum; printValues shows
     * min only when count > 0, so this start value is never printed.
     */
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos;
    private final long[] buckets = new long[BUCKET_LIMITS.length];

    public ElapsedTimeStats(final String name) {
        this(name, name);
    }

    public ElapsedTimeStats(final String name, final String description) {
        super(name, description);
    }

    public ElapsedTimeStats(final ElapsedTimeStats other) {
        super(other.name, other.description);
        this.enabled = other.enabled;
        // Holding other's lock while add locks this new object gives a copy in which all fields
        // agree.
        synchronized (other) {
            add(other);
        }
    }

    /** The start time to pass to {@link #addElapsedTime(long)}. */
    public long nanoTime() {
        return System.nanoTime();
    }

    /** Records the time since start, a {@link #nanoTime()} value. */
    public void addElapsedTime(final long start) {
        // start must also come from System.nanoTime, whose values only mean something as
        // differences within one JVM.
        addElapsedNanos(System.nanoTime() - start);
    }

    public synchronized void addElapsedNanos(final long nanos) {
        count++;
        totalNanos += nanos;
        minNanos = Math.min(minNanos, nanos);
        maxNanos = Math.max(maxNanos, nanos);
        // For 2,500,000 ns (2.5 ms), the search passes 1,000,000 but stops at 10,000,000, so b is
        // 1 and the <10ms bucket counts it.
        int b = 0;
        while (nanos >= BUCKET_LIMITS[b]) b++;
        buckets[b]++;
    }

    /** Counts a failure of the operation. */
    public synchronized void error(final Throwable t) {
        // Only the count rises; the throwable is not kept, and no time or bucket changes.
        errorCount++;
    }

    public synchronized long count() {
        return count;
    }

    public synchronized long getErrorCount() {
        return errorCount;
    }

    public synchronized long totalNanos() {
        return totalNanos;
    }

    /** The average elapsed time, 0 when nothing was counted. */
    public synchronized long bucketAverageNanos() {
        // Integer division truncates, so 3 times totalling 10 ns average 3 ns.
        return count == 0 ? 0 : totalNanos / count;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /** Adds what other counted. */
    public synchronized void add(final ElapsedTimeStats other) {
        count += other.count;
        errorCount += other.errorCount;
        totalNanos += other.totalNanos;
        // Minimum and maximum are merged by comparing, since they cannot be added.
        minNanos = Math.min(minNanos, other.minNanos);
        maxNanos = Math.max(maxNanos, other.maxNanos);
        for (int i = 0; i < buckets.length; i++) buckets[i] += other.buckets[i];
    }

    /** Takes away what an earlier snapshot of this statistic counted. */
    public synchronized void remove(final ElapsedTimeStats earlier) {
        // Minimum and maximum stay as they are, because subtracting cannot recover them; an
        // interval reports the extremes of the whole life of the statistic.
        count -= earlier.count;
        errorCount -= earlier.errorCount;
        totalNanos -= earlier.totalNanos;
        for (int i = 0; i < buckets.length; i++) buckets[i] -= earlier.buckets[i];
    }

    @Override
    public Stat remove(final Stat earlier) {
        // Works on a copy, so the live statistic stays unchanged; earlier must be an
        // ElapsedTimeStats.
        final ElapsedTimeStats rv = new ElapsedTimeStats(this);
        rv.remove((ElapsedTimeStats)earlier);
        return rv;
    }

    @Override
    public Stat toJMX() {
        return new ElapsedTimeStats(this);
    }

    @Override
    public synchronized void reset() {
        count = errorCount = totalNanos = maxNanos = 0;
        minNanos = Long.MAX_VALUE;
        java.util.Arrays.fill(buckets, 0);
    }

    @Override
    public synchronized boolean isEmpty() {
        // An operation that only ever failed still makes the statistic non-empty.
        return count == 0 && errorCount == 0;
    }

    /** All the given statistics added up under a new name. */
    public static ElapsedTimeStats summary(final String name, final String description, final Collection<ElapsedTimeStats> stats) {
        final ElapsedTimeStats rv = new ElapsedTimeStats(name, description);
        // An empty collection gives an empty statistic under the new name.
        for (final ElapsedTimeStats s : stats) rv.add(s);
        return rv;
    }

    @Override
    protected synchronized void printValues(final StringBuilder sb, final PrintContext ctx) {
        sb.append(" count=").append(count).append(" errors=").append(errorCount);
        if (count > 0) {
            sb.append(String.format(" avg=%.3fms min=%.3fms max=%.3fms", millis(bucketAverageNanos()), millis(minNanos), millis(maxNanos)));
        }
        if (ctx.printBucketCount || ctx.printBucketPercent) {
            for (int i = 0; i < buckets.length; i++) {
                sb.append(' ').append(BUCKET_NAMES[i]).append('=');
                if (ctx.printBucketCount) sb.append(buckets[i]);
                // Percentages use integer division, so 3 of 7 gives 42%; with both flags set, the
                // bucket prints as <1ms=3/42%.
                if (ctx.printBucketPercent) sb.append(ctx.printBucketCount ? "/" : "").append(count == 0 ? 0 : buckets[i] * 100 / count).append('%');
            }
        }
    }

    private static double millis(final long nanos) {
        // One millisecond is 1,000,000 ns, so 2,500,000 ns prints as 2.500.
        return nanos / (double)TimeUnit.MILLISECONDS.toNanos(1);
    }
}
