package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Years;

/**
 * This class will wrap the set of RowBound entities for all tables
 * 
 * @see RowBound
 */

public class RowBounds {

    private static final String CONST_TOTAL = "total";
    private final Map<String, RowBound> states;
    private boolean lookback;
    private long total;
    private DateTime maxLastExecutionTime;
    private DateTime endExecutionTime;
    /**
     * Reference point from which getDateTimeFloor counts whole periods, so buckets line up across
     * calls.
     */
    private final MutableDateTime epoch;
    {
        total = 0L;
        maxLastExecutionTime = null;
        endExecutionTime = null;
        // ConcurrentHashMap rejects null keys and values, so a bound with a null name cannot be
        // added. Its iteration order is not insertion order, and that carries into toProperties,
        // getNames and getSummary.
        states = new ConcurrentHashMap<>();
        lookback = false;
        epoch = new MutableDateTime(0L);
        epoch.setDate(0L);
    }

    /**
     * Creates an empty set of row bounds
     */

    public RowBounds() {
    }

    /**
     * constructor to initialize rowbounds from properties
     * object
     * 
     * @param properties
     *            externalized properties used for initialization
     */

    @SuppressWarnings("unchecked")
    public RowBounds(Map<String, Object> properties) {

        // Expects a key total, in any case, holding a number. Every other key must hold a nested
        // map of one table's attributes; a value of another type throws ClassCastException.
        this();

        for (Map.Entry<String, Object> entry : properties.entrySet()) {

            String name = entry.getKey();
            if (name != null) {

                if (name.equalsIgnoreCase(RowBounds.CONST_TOTAL)) {

                    total = Long.valueOf(entry.getValue()
                            .toString());

                } else {

                    Map<String, String> attributes =
                            (Map<String, String>) entry.getValue();
                    RowBound rb = new RowBound(name, attributes);
                    // The max execution time is tracked only here and through explicit calls;
                    // later changes to a RowBound do not update it.
                    setMaxLastExecutionTime(rb.getLastExecutionTime());
                    add(rb);
                }
            }
        }
    }

    /**
     * This method initializes RowBounds with passed table names
     * 
     * @param names
     *            table names
     */

    public RowBounds(String... names) {

        this();

        for (String name : names) {

            // Bounds built from names alone have no execution time and leave the max unset.
            states.put(name, new RowBound(name));
        }
    }

    /**
     * This method returns RowBound entity for table name
     * 
     * @param name
     *            table name
     * @return RowBound entity
     */

    public RowBound get(String name) {

        return states.get(name);
    }

    /**
     * This method adds row bound entity
     * 
     * @param rowBound
     *            entity to be added
     */

    public void add(RowBound rowBound) {

        // A bound whose name already exists replaces the earlier one.
        states.put(rowBound.getName(), rowBound);
    }

    /**
     * This method will build properties map Entity will be used
     * as key in the following format
     * 
     * <<Entity-name>><<KeyDelimiter>><<property-attribute>> for value
     * 
     * @param keyDelimiter
     *            delimiter used to compose key
     * @return propertes map
     */

    public Map<String, Object> toProperties(String keyDelimiter) {

        return this.toProperties(keyDelimiter,
                RowBound.DEFAULT_ROWBOUND_DATETIME_PATTERN);
    }

    /**
     * Builds the properties map of all row bounds plus the total, with
     * date times formatted by the given pattern
     */

    public Map<String, Object> toProperties(String keyDelimiter,
            String dateTimePattern) {

        Map<String, Object> ret = new LinkedHashMap<>();

        for (RowBound state : states.values()) {

            ret.putAll(state.toProperties(keyDelimiter, dateTimePattern));
        }
        // The total is written after all table keys.
        ret.put(RowBounds.CONST_TOTAL, String.valueOf(total));
        return ret;
    }

    /**
     * Method to return table names
     * 
     * @return table names
     */

    public String[] getNames() {

        Set<String> ret = new HashSet<>();
        for (RowBound state : states.values()) {

            ret.add(state.getName());
        }

        return ret.toArray(new String[0]);
    }

    /**
     * Method to build date time floor value for a unit period wrt
     * rowbound's last execution date time
     * 
     * @param rb
     *            row bound
     * @param p
     *            period
     * @return date time floor
     */

    public DateTime getLastExecutionDateTimeFloor(RowBound rb, Period p) {

        return getDateTimeFloor(rb.getLastExecutionTime(), p);
    }

    /**
     * This method tracks the max last execution time
     * across all RowBound instance
     * 
     * @param lastExecutionTime
     *            marker
     */
    public void setMaxLastExecutionTime(DateTime lastExecutionTime) {

        if (lastExecutionTime != null) {

            if (maxLastExecutionTime == null) {

                maxLastExecutionTime = lastExecutionTime;

            } else if (lastExecutionTime.isAfter(maxLastExecutionTime)) {

                maxLastExecutionTime = lastExecutionTime;
            }
        }
    }

    /**
     * This method returns the latest date time floor value across row bounds.
     */

    public DateTime getMaxLastExecutionDateTimeFloor(Period idxPeriod) {

        // Returns null for an empty set. A bound without an execution time floors from millis 0,
        // so it only wins when no bound has a time.
        DateTime maxFdt = null;

        for (RowBound rb : states.values()) {

            DateTime fdt = getLastExecutionDateTimeFloor(rb, idxPeriod);

            if (maxFdt == null) {

                maxFdt = fdt;
                continue;

            } else if ((fdt != null) && fdt.isAfter(maxFdt)) {

                {
                    maxFdt = fdt;
                    continue;
                }
            }
        }
        return maxFdt;
    }

    /**
     * This method computes the retention low water mark: the date time floor
     * of the max last execution time minus the retention period.
     */

    public DateTime getRetentionLowWaterMark(Period retentionPeriod,
            Period idxPeriod) {

        DateTime ret = null;
        // Stays null until a max execution time has been recorded, e.g. after the names-only
        // constructor.
        if (maxLastExecutionTime == null) {

            return ret;
        }

        DateTime maxLastExecutionDateTimeFloor =
                this.getDateTimeFloor(maxLastExecutionTime, idxPeriod);

        // Example: with a daily index period and a 30-day retention, a max at 14:25 gives midnight
        // of that day minus 30 days.
        ret = maxLastExecutionDateTimeFloor.minus(retentionPeriod);

        return ret;

    }

    /**
     * This method returns date time floor for a given time
     * period
     * 
     * @param dt
     *            date to compute floor wrt current period
     * @param p
     *            period used to compute date time floor
     * @return date floor
     */

    public DateTime getDateTimeFloor(DateTime dt, Period p) {

        // Only the largest non-zero field of the period is used, so a period of one day and two
        // hours buckets by days. A null time is treated as millis 0, and a null or zero period
        // returns the time unchanged.
        Months months;
        Years years;
        Days days;
        Hours hours;
        Minutes mins;
        Seconds secs;

        dt = (dt == null ? new DateTime(0L) : dt);
        // Each branch floors to the unit, then steps back by the number of units since the epoch
        // modulo the period, so buckets start at multiples of the period from the epoch. Example
        // with UTC as the default zone and six hours: 14:25 floors to 14:00, hours since the epoch
        // are 14 past a multiple of 24, and 14 mod 6 is 2, giving 12:00.
        if ((p != null) && !p.equals(Period.ZERO)) {

            if (p.getYears() != 0) {

                years = Years.yearsBetween(epoch, dt);
                return dt.yearOfEra().roundFloorCopy()
                        .minusYears(years.getYears() % p.getYears());

            } else if (p.getMonths() != 0) {

                months = Months.monthsBetween(epoch, dt);
                return dt.monthOfYear().roundFloorCopy()
                        .minusMonths(months.getMonths() % p.getMonths());

            } else if (p.getWeeks() != 0) {

                // Weeks are counted from week 1 of the week-based year rather than from the epoch.
                return dt.weekOfWeekyear().roundFloorCopy()
                        .minusWeeks((dt.getWeekOfWeekyear() - 1)
                                % p.getWeeks());

            } else if (p.getDays() != 0) {

                days = Days.daysBetween(epoch, dt);
                return dt.dayOfMonth().roundFloorCopy()
                        .minusDays(days.getDays() % p.getDays());

            } else if (p.getHours() != 0) {

                hours = Hours.hoursBetween(epoch, dt);
                return dt.hourOfDay().roundFloorCopy()
                        .minusHours(hours.getHours() % p.getHours());

            } else if (p.getMinutes() != 0) {

                mins = Minutes.minutesBetween(epoch, dt);
                return dt.minuteOfHour().roundFloorCopy()
                        .minusMinutes(mins.getMinutes() % p.getMinutes());

            } else if (p.getSeconds() != 0) {

                secs = Seconds.secondsBetween(epoch, dt);
                return dt.secondOfMinute().roundFloorCopy()
                        .minusSeconds(secs.getSeconds() % p.getSeconds());

            } else {

                // Reached only when milliseconds are the sole non-zero field, so the divisor is
                // never zero.
                return dt.millisOfSecond().roundCeilingCopy()
                        .minusMillis(dt.getMillisOfSecond()
                                % p.getMillis());
            }
        }

        return dt;
    }

    /**
     * This method return back the lookback flag
     */

    public boolean isLookback() {

        return lookback;
    }

    // This method enables the lookback capability
    public void enableLookback() {

        lookback = true;
    }

    public void enableLookback(boolean uberLookbackValue) {

        lookback = uberLookbackValue;
    }

    public void incrementTotal() {

        total = total + 1;
    }

    public void resetTransientValues() {

        for (RowBound rb : states.values()) {

            rb.resetTransientValues();
        }

    }

    public String getSummary() {

        return getSummary(false);
    }

    public String getSummary(boolean resetTransientValues) {

        StringBuilder ret = new StringBuilder();

        for (RowBound rb : states.values()) {

            ret.append(rb.getSummary(resetTransientValues));
        }

        return ret.toString();
    }

    /**
     * A null end time means now, in UTC.
     */
    public void setEndExecutionTime(DateTime endCmxCreateTimestamp) {

        if (endCmxCreateTimestamp == null) {

            endCmxCreateTimestamp = new DateTime(DateTimeZone.UTC);
        }
        this.endExecutionTime = endCmxCreateTimestamp;
    }

    public DateTime getEndExecutionTime() {

        return endExecutionTime;

    }

    /**
     * This method sets the lastExecutionTime of every rowbound to the end
     * execution time, which is first set from the given default when unset.
     * 
     * @param defaultEndExecutionTime
     */

    @Deprecated
    public void updateMaxLastExecutionTimeMarker(DateTime defaultEndExecutionTime)
    {

        // The end time is fixed on the first pass and reused after that, so every bound gets the
        // same time with a default-pattern copy. The max marker is not touched, and with no bounds
        // the end time stays unset.
        for (RowBound rb : states.values()) {

            DateTime endExecutionTimeValue = this.getEndExecutionTime();
            if (endExecutionTimeValue == null) {

                this.setEndExecutionTime(defaultEndExecutionTime);
            }
            rb.setLastExecutionTime(this.getEndExecutionTime(), null);
        }

    }

}
