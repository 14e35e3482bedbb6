package com.ralnoro.finserv.common.analysis.data.model.datetime;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * The time window of a search, from its "tsoffset" (the window's end in epoch milliseconds; now
 * when absent) and its "tsperiod" (an ISO period back from the end; no start when absent).
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static DateTime getEndDt(Long tsOffset) {
        return tsOffset == null ? DateTime.now() : new DateTime(tsOffset.longValue());
    }

    public static DateTime getStartDt(DateTime endDt, String tsPeriod) {
        return tsPeriod == null || tsPeriod.isEmpty() ? null : endDt.minus(Period.parse(tsPeriod));
    }
}
