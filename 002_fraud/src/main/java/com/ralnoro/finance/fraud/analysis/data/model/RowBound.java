/*
 * Tracks the progress marker for one SOR table: last execution time and its UTC string, last
 * execution id, a counter, and three row tallies with different lifetimes. An instance is built
 * empty by name or from an attribute map keyed by bare attribute names. toProperties writes it
 * back as string values under keys "name + delimiter + attribute". setMaxValues advances the time
 * and id marker as rows are seen, the increment methods count rows, and getSummary reports the
 * tallies and can clear the per-run count.
 */
package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This class keeps tabs on entity representing rows of SOR table
 * latest execution details.
 */

public class RowBound extends TableBound {

    /**
     * Attribute keys used both when reading the constructor's map and when building toProperties
     * keys.
     */
    private static final String FMT_LAST_EXECUTION_TIME =
            "fmtLastExecutionTime";
    private static final String SUB_TOTAL = "subTotal";
    private static final String CUMMULATIVE_TOTAL = "cummulativeTotal";
    private static final String COUNTER = "counter";
    private static final String LAST_EXECUTION_ID = "lastExecutionId";
    public static final String DATE_TIME_PATTERN = "dateTimePattern";
    public static final String LAST_EXECUTION_TIME = "lastExecutionTime";
    /**
     * Used whenever a pattern or formatter argument is null.
     */
    public static final String DEFAULT_ROWBOUND_DATETIME_PATTERN =
            "YYYY-MM-dd HH:mm:ss.SSSSSS";

    private DateTime lastExecutionTime;
    /**
     * Written only by setLastExecutionTime(DateTime, DateTimeFormatter), which all three time
     * setters reach, so it always holds the stored time rendered in UTC.
     */
    public String fmtLastExecutionTime;
    /**
     * Set only by the map constructor; toProperties formats with its own argument, not with this
     * field.
     */
    private String dataTimePattern;
    private Long lastExecutionId;
    private int counter;

    // Represents the total count over the lifetime of the system
    private long cummulativeTotal;

    // Represents the total count since the last reset
    private long subTotal;

    /**
     * transientSubTotal represents the total count over the one run of the
     * system
     */
    private long transientSubTotal;

    public RowBound(String name) {

        super(name);
    }

    /**
     * Each attribute is looked up by bare key, without a table-name prefix.
     */
    public RowBound(String name, Map<String, String> attributes) {

        this(name);

        String value = attributes.get(RowBound.LAST_EXECUTION_TIME);
        String pattern = attributes.get(RowBound.DATE_TIME_PATTERN);
        pattern = (pattern == null ? RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN
                : pattern);
        // The time is parsed with Joda's default ISO parser, matching the ISO form toProperties
        // writes; the pattern only shapes the formatted copy. A missing time attribute makes trim
        // throw.
        setLastExecutionTime(DateTime.parse(value.trim()), DateTimeFormat
                .forPattern(pattern));
        // Missing id, counter or total attributes default to zero; non-numeric values throw
        // NumberFormatException.
        value = attributes.get(RowBound.LAST_EXECUTION_ID);
        setLastExecutionId(value == null ? 0L : Long.valueOf(value));
        value = attributes.get(RowBound.COUNTER);
        setCounter(value == null ? 0 : Integer.valueOf(value));
        setDataTimePattern(pattern);
        value = attributes.get(RowBound.CUMMULATIVE_TOTAL);
        setCummulativeTotal(value == null ? 0 : Long.valueOf(value));
        value = attributes.get(RowBound.SUB_TOTAL);
        setSubTotal(value == null ? 0 : Long.valueOf(value));
    }

    public String getFormattedLastExecutionTime() {

        return fmtLastExecutionTime;
    }

    public DateTime getLastExecutionTime() {

        return lastExecutionTime;
    }

    /**
     * Formats the stored time in its own zone, unlike fmtLastExecutionTime, which is converted to
     * UTC first.
     */
    public String getLastExecutionTime(String dateTimePattern) {

        dateTimePattern = (
                dateTimePattern == null
                        ? RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN
                        : dateTimePattern);
        DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
        return format.print(lastExecutionTime);
    }

    /**
     * Parses the text with the given pattern, or with the default when it is null, and stores the
     * result through the DateTime setter.
     */
    public RowBound setLastExecutionTime(String lastExecutionTime,
            String dateTimePattern) {

        dateTimePattern = (
                dateTimePattern == null ? RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN
                        : dateTimePattern);
        DateTimeFormatter format = DateTimeFormat.forPattern(dateTimePattern);
        DateTime parsed = DateTime.parse(lastExecutionTime, format);
        setLastExecutionTime(parsed, format);
        return this;
    }

    public RowBound setLastExecutionTime(String lastExecutionTime,
            DateTimeFormatter format) {

        format = (format == null
                ? DateTimeFormat
                        .forPattern(RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN)
                : format);
        DateTime parsed = DateTime.parse(lastExecutionTime, format);
        setLastExecutionTime(parsed, format);
        return this;
    }

    /**
     * The DateTime is stored unchanged, but its formatted copy is rendered in UTC. For example,
     * 10:00 at +02:00 is stored as given and formatted as 08:00 with the default pattern.
     */
    public RowBound setLastExecutionTime(DateTime lastExecutionTime,
            DateTimeFormatter format) {

        format = (format == null
                ? DateTimeFormat
                        .forPattern(RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN)
                : format);
        fmtLastExecutionTime =
                format.print(lastExecutionTime.toDateTime(DateTimeZone.UTC));
        this.lastExecutionTime = lastExecutionTime;
        return this;
    }

    public Long getLastExecutionId() {

        return lastExecutionId;
    }

    public RowBound setLastExecutionId(Long lastExecutionId) {

        this.lastExecutionId = lastExecutionId;
        return this;
    }

    public int getCounter() {

        return counter;
    }

    public RowBound setCounter(int counter) {

        this.counter = counter;
        return this;
    }

    public String getDataTimePattern() {

        return dataTimePattern;
    }

    public void setDataTimePattern(String dataTimePattern) {

        this.dataTimePattern = dataTimePattern;
    }

    public Map<String, Object> toProperties() {

        return toProperties(null, null);
    }

    /**
     * For a table named "orders" and the default "." delimiter, this yields keys such as
     * "orders.subTotal" and "orders.lastExecutionId". The LinkedHashMap keeps the insertion order
     * shown below.
     */
    public Map<String, Object> toProperties(String keyDelimiter,
            String dateTimePattern) {

        Map<String, Object> ret = new LinkedHashMap<>();
        DateTimeFormatter fmt;

        keyDelimiter = (
                keyDelimiter == null ? "."
                        : keyDelimiter);
        dateTimePattern = (
                dateTimePattern == null ? RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN
                        : dateTimePattern);

        fmt = DateTimeFormat.forPattern(dateTimePattern);
        ret.put(getName() + keyDelimiter + RowBound.SUB_TOTAL,
                String.valueOf(subTotal));
        ret.put(getName() + keyDelimiter + RowBound.CUMMULATIVE_TOTAL,
                String.valueOf(cummulativeTotal));
        ret.put(getName() + keyDelimiter + RowBound.COUNTER,
                String.valueOf(counter));
        // When no time has been set, both time entries fall back to the current time minus one
        // year.
        ret.put(getName() + keyDelimiter + RowBound.FMT_LAST_EXECUTION_TIME,
                (
                        lastExecutionTime != null
                                ? fmt.print(lastExecutionTime
                                        .toDateTime(DateTimeZone.UTC))
                                : fmt.print(DateTime.now().minusYears(1))));
        ret.put(getName() + keyDelimiter + RowBound.LAST_EXECUTION_ID,
                (lastExecutionId != null ? lastExecutionId.toString() : "0"));
        ret.put(
                getName() + keyDelimiter + RowBound.LAST_EXECUTION_TIME,
                (
                        lastExecutionTime != null
                                ? lastExecutionTime.toString(ISODateTimeFormat
                                        .dateTime())
                                : DateTime.now().minusYears(1).toString()));
        // The pattern was already defaulted above, so this stores either the argument or the
        // default pattern.
        ret.put(getName() + keyDelimiter + RowBound.DATE_TIME_PATTERN,
                (
                        dateTimePattern != null
                                ? dateTimePattern
                                : RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN));
        return ret;
    }

    public void incrementCounter() {

        counter++;
    }

    /**
     * Keeps the larger marker. A later time always wins; an earlier or equal time wins only with a
     * larger id. With nothing stored yet, the argument is taken. Example with stored 10:00 and id
     * 50: (10:05, 40) is taken, (09:55, 60) is taken, and (10:00, 50) is kept out.
     */
    public void setMaxValues(DateTime lastExecutionTime, long lastExecutionId)
    {

        boolean max = false;

        if (this.lastExecutionTime != null) {

            Instant instant = this.lastExecutionTime.toInstant();

            if (lastExecutionTime.isAfter(instant)) {

                max = true;

            } else if (lastExecutionTime.isBefore(instant)) {

                max = false;

                if (lastExecutionId > this.lastExecutionId) {

                    // The null formatter makes the formatted copy use the default pattern.
                    setLastExecutionTime(lastExecutionTime, null);
                    this.lastExecutionId = lastExecutionId;
                }

            } else {

                if (lastExecutionId > this.lastExecutionId) {

                    setLastExecutionTime(lastExecutionTime, null);
                    this.lastExecutionId = lastExecutionId;

                } else {

                    max = false;

                }

            }

        } else {

            max = true;
        }

        if (max) {

            setLastExecutionTime(lastExecutionTime, null);
            this.lastExecutionId = lastExecutionId;

        }

    }

    public long getCummulativeTotal() {

        return cummulativeTotal;
    }

    public long getSubTotal() {

        return subTotal;
    }

    /**
     * One row counts toward all three tallies; the method returns the new subTotal.
     */
    public long incrementSubTotal() {

        subTotal = subTotal + 1;
        cummulativeTotal = cummulativeTotal + 1;
        transientSubTotal = transientSubTotal + 1;
        return subTotal;
    }

    public long getTransientSubTotal() {

        return transientSubTotal;
    }

    /**
     * These private setters are used only by the map constructor when restoring persisted totals.
     */
    private void setSubTotal(long subTotal) {

        this.subTotal = subTotal;
    }

    private void setCummulativeTotal(long cummulativeTotal) {

        this.cummulativeTotal = cummulativeTotal;
    }

    /**
     * Only subTotal is cleared; the cumulative and per-run tallies keep counting.
     */
    public void resetSubTotal() {

        subTotal = 0;
    }

    /**
     * Produces "name:run/sub/cumulative [Next Time:time(utc-string) id]" plus a newline, for
     * example "orders:3/10/250 [...]". A table with a cumulative total of zero yields an empty
     * string, but a requested reset still happens.
     */
    public String getSummary(boolean resetTransientValues) {

        StringBuilder builder = new StringBuilder();

        if (getCummulativeTotal() > 0) {

            builder.append(getName());
            builder.append(":");
            builder.append(getTransientSubTotal());
            builder.append("/");
            builder.append(getSubTotal());
            builder.append("/");
            builder.append(getCummulativeTotal());
            builder.append(" [Next Time:");
            builder.append(lastExecutionTime);
            builder.append("(");
            builder.append(fmtLastExecutionTime);
            builder.append(") ");
            builder.append(lastExecutionId);
            builder.append("]\n");
        }

        if (resetTransientValues) {

            resetTransientValues();

        }

        return builder.toString();

    }

    /*
     * This call resets all transiently built values
     */
    public void resetTransientValues() {

        // Clears only the per-run tally, which getSummary can trigger after reporting it.
        transientSubTotal = 0;

    }

}
