/*
 * Makes a live count into a Stat. The count is read through value(), which by default reads the
 * AtomicLong. toJMX freezes it into a CountStat, so remove subtracts an earlier CountStat snapshot
 * from the current count. Sharing the counter lets other code count without a reference to this
 * object.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A live count. Its value comes from a counter, which may be shared with the code that counts,
 * or from an override of {@link #value()}.
 */
public class CountStatistic extends Stat {
    private static final long serialVersionUID = 1L;

    /**
     * May be shared with the code that counts, so reset zeroes it for every holder.
     */
    private final AtomicLong counter;

    public CountStatistic(final String name) {
        // Gets a counter of its own, is enabled, and uses the name as its description.
        this(name, name, true, new AtomicLong());
    }

    public CountStatistic(final String name, final boolean enabled, final AtomicLong counter) {
        this(name, name, enabled, counter);
    }

    public CountStatistic(final String name, final String description, final boolean enabled, final AtomicLong counter) {
        super(name, description);
        this.enabled = enabled;
        this.counter = counter;
    }

    /**
     * A subclass may override this to take the count from elsewhere; toJMX, isEmpty and
     * printValues all read it through here.
     */
    protected long value() {
        return counter.get();
    }

    public void increment() {
        counter.incrementAndGet();
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public Stat toJMX() {
        return new CountStat(name, description, value());
    }

    @Override
    public Stat remove(final Stat earlier) {
        // earlier must be a CountStat, such as one from toJMX; a current count of 50 with an
        // earlier one of 30 gives a CountStat of 20.
        return toJMX().remove(earlier);
    }

    @Override
    public void reset() {
        // The guard lets a statistic built with a null counter be reset without failing; such a
        // statistic takes its count from an overridden value().
        if (counter != null) counter.set(0);
    }

    @Override
    public boolean isEmpty() {
        return value() == 0;
    }

    @Override
    protected void printValues(final StringBuilder sb, final PrintContext ctx) {
        sb.append(" count=").append(value());
    }
}
