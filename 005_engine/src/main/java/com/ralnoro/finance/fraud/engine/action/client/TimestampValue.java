package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

/**
 * Sets a time stamp field from the local JVM system clock.
 */
public class TimestampValue extends AssignableValue.Abstract {

    private final Since since;
    private final TimeUnit timeUnit;

    public enum Since {
        JAN1900 {
            /** The number of milliseconds between 01 January 1900 AD and 01 January 1970 AD */
            private static final long MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970 = 2208988800L * 1000L;

            @Override
            long milliTime() {
                // Shifts the epoch back to 1900, so a clock reading of 0 gives 2,208,988,800,000.
                return System.currentTimeMillis() + MILLISECONDS_BETWEEN_01JAN1900_AND_01JAN1970;
            }
        }, JAN1970;

        /**
         * Returns the current system time in milliseconds since {@code since}.
         * @return the current system time in milliseconds since {@code since}
         */
        long milliTime() {
            return System.currentTimeMillis();
        }
    }

    @ConstructorProperties({"since", "timeUnit"})
    public TimestampValue(Since since, TimeUnit timeUnit) {
        this.since = since;
        this.timeUnit = timeUnit;
    }

    @Override
    public boolean assignValue(final Transaction txn, final Field field) {
        // The enum picks the epoch and timeUnit the resolution; conversion from milliseconds
        // truncates, e.g. 1,999 ms becomes 1 in SECONDS.
        long value = timeUnit.convert(since.milliTime(), TimeUnit.MILLISECONDS);
        field.setLong(txn, value);
        return true;
    }
}
