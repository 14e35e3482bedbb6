/*
 * Counts predicate outcomes from many threads, each result going to one of two atomic counters. It
 * makes JMX snapshots and interval differences the same way as the other statistics.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How often a predicate was evaluated true and false.
 */
public class PredicateStats extends Stat {
    private static final long serialVersionUID = 1L;

    private final AtomicLong trueCount = new AtomicLong();
    private final AtomicLong falseCount = new AtomicLong();

    public PredicateStats(final String name, final String description) {
        super(name, description);
    }

    /**
     * Returns the result unchanged, so a condition can be counted as it is tested, as in if
     * (stats.count(a > b)).
     */
    public boolean count(final boolean result) {
        (result ? trueCount : falseCount).incrementAndGet();
        return result;
    }

    public long getTrueCount() {
        return trueCount.get();
    }

    public long getFalseCount() {
        return falseCount.get();
    }

    @Override
    public Stat toJMX() {
        final PredicateStats rv = new PredicateStats(name, description);
        // The two counters are read one after the other, so a snapshot taken while other threads
        // count may include one update and miss another.
        rv.trueCount.set(trueCount.get());
        rv.falseCount.set(falseCount.get());
        return rv;
    }

    @Override
    public Stat remove(final Stat earlier) {
        // earlier must be a PredicateStats, else the cast throws.
        final PredicateStats e = (PredicateStats)earlier;
        final PredicateStats rv = (PredicateStats)toJMX();
        // 7 true and 4 false now, less 7 and 4 earlier, gives 0 and 0, which isEmpty reports as
        // empty.
        rv.trueCount.addAndGet(-e.trueCount.get());
        rv.falseCount.addAndGet(-e.falseCount.get());
        return rv;
    }

    @Override
    public void reset() {
        trueCount.set(0);
        falseCount.set(0);
    }

    @Override
    public boolean isEmpty() {
        return trueCount.get() + falseCount.get() == 0;
    }

    @Override
    protected void printValues(final StringBuilder sb, final PrintContext ctx) {
        sb.append(" true=").append(trueCount.get()).append(" false=").append(falseCount.get());
    }
}
