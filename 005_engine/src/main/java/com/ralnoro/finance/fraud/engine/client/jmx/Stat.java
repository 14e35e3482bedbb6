package com.ralnoro.finance.fraud.engine.client.jmx;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A named statistic. Live statistics are updated as transactions run; {@link #toJMX()} takes a
 * serializable snapshot of one.
 */
public abstract class Stat implements Serializable, Comparable<Stat> {
    private static final long serialVersionUID = 1L;

    public String name;
    public final String description;
    protected boolean enabled = true;

    protected Stat(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A snapshot of this statistic that later updates do not change. */
    public abstract Stat toJMX();

    /** This statistic less an earlier snapshot of it: what happened in between. */
    public abstract Stat remove(Stat earlier);

    /** Starts counting again from nothing. */
    public abstract void reset();

    /** True when nothing has been counted. */
    public abstract boolean isEmpty();

    /** Appends the values, without the name. */
    protected abstract void printValues(StringBuilder sb, PrintContext ctx);

    @Override
    public int compareTo(final Stat o) {
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(name).append(':');
        printValues(sb, new PrintContext());
        return sb.toString();
    }

    public static void visit(final Visitable visitable, final Visitor visitor) {
        if (visitable != null) visitable.accept(visitor);
    }

    /** Something that holds statistics and shows them to a visitor. */
    public interface Visitable {
        void accept(Visitor visitor);
    }

    /** Receives each statistic of what it visits. */
    public interface Visitor {
        void visit(Stat stat);

        default void visit(final Stat[] stats) {
            if (stats != null) for (final Stat s : stats) visit(s);
        }

        default void visit(final Stat[][] stats) {
            if (stats != null) for (final Stat[] s : stats) visit(s);
        }

        default void accept(final Visitable visitable) {
            Stat.visit(visitable, this);
        }
    }

    /** Resets every statistic it visits. */
    public static class Reset implements Visitor {
        @Override
        public void visit(final Stat stat) {
            if (stat != null) stat.reset();
        }
    }

    /**
     * How statistics are printed: one line each, empty ones left out unless printEmpty. When
     * totals holds the running statistics by name, each line ends with its running total.
     */
    public static class PrintContext {
        public boolean printBucketCount;
        public boolean printBucketPercent;
        public boolean printEmpty;
        public Map<String, Stat> totals;

        public void print(final StringBuilder sb, final Collection<? extends Stat> stats) {
            for (final Stat stat : stats) {
                if (stat == null || (!printEmpty && stat.isEmpty())) continue;
                sb.append(stat.name).append(':');
                stat.printValues(sb, this);
                final Stat total = totals == null ? null : totals.get(stat.name);
                if (total != null && total != stat) {
                    sb.append(" (total:");
                    total.printValues(sb, this);
                    sb.append(')');
                }
                sb.append('\n');
            }
        }
    }
}
