/*
 * Holds a text value as a statistic, with the name used as its description too. A text cannot be
 * counted or subtracted, so a snapshot and an interval are both plain copies, and reset does
 * nothing.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

/**
 * A text value, such as a setting or a state.
 */
public class StringStat extends Stat {
    private static final long serialVersionUID = 1L;

    public String value;

    public StringStat(final String name, final boolean enabled, final String value) {
        super(name, name);
        this.enabled = enabled;
        this.value = value;
    }

    @Override
    public Stat toJMX() {
        return new StringStat(name, enabled, value);
    }

    @Override
    public Stat remove(final Stat earlier) {
        // earlier is ignored; the interval value of a text is simply its current value.
        return toJMX();
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isEmpty() {
        // A null value is empty, so printing leaves it out unless empty statistics are asked for.
        return value == null;
    }

    @Override
    protected void printValues(final StringBuilder sb, final PrintContext ctx) {
        sb.append(' ').append(value);
    }
}
