/*
 * Holds a fixed count as a serializable snapshot; toJMX copies it, and remove subtracts an earlier
 * snapshot to give the count for the interval between them.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

/**
 * A count, as a snapshot.
 */
public class CountStat extends Stat {
    private static final long serialVersionUID = 1L;

    private long count;

    public CountStat(final String name, final String description, final long count) {
        super(name, description);
        this.count = count;
    }

    public long getCount() {
        return count;
    }

    @Override
    public Stat toJMX() {
        return new CountStat(name, description, count);
    }

    @Override
    public Stat remove(final Stat earlier) {
        // earlier must be a CountStat; 120 now less 100 earlier gives a snapshot of 20.
        return new CountStat(name, description, count - ((CountStat)earlier).count);
    }

    @Override
    public void reset() {
        count = 0;
    }

    @Override
    public boolean isEmpty() {
        // A zero count is empty, so a print context without printEmpty leaves it out.
        return count == 0;
    }

    @Override
    protected void printValues(final StringBuilder sb, final PrintContext ctx) {
        sb.append(" count=").append(count);
    }
}
