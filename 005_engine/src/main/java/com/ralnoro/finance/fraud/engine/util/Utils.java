package com.ralnoro.finance.fraud.engine.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers of the engine.
 */
public final class Utils {

    /** A duration in the largest unit that keeps it at least 1, e.g. "1.50 s" or "250 ms". */
    public static String format(final long duration, final TimeUnit unit) {
        final long nanos = unit.toNanos(duration);
        final TimeUnit[] units = { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS };
        final String[] names = { "d", "h", "min", "s", "ms", "us" };
        for (int i = 0; i < units.length; i++) {
            final long one = units[i].toNanos(1);
            if (Math.abs(nanos) >= one) {
                return nanos % one == 0 ? (nanos / one) + " " + names[i] : String.format("%.2f %s", nanos / (double)one, names[i]);
            }
        }
        return nanos + " ns";
    }

    public static String formatNanos(final long nanos) {
        return format(nanos, TimeUnit.NANOSECONDS);
    }

    /** Whether the value fits an unsigned 16-bit char. */
    public static boolean fitsInAChar(final int value) {
        return value >= Character.MIN_VALUE && value <= Character.MAX_VALUE;
    }

    /**
     * The values of the object's public no-argument getters ("getX", "isX", "supportsX"), by
     * name; a getter that fails is left out.
     */
    public static Properties getProperties(final Object o) {
        final Properties rv = new Properties();
        for (final Method m : o.getClass().getMethods()) {
            final String n = m.getName();
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class || n.equals("getClass")) continue;
            if (!(n.startsWith("get") || n.startsWith("is") || n.startsWith("supports"))) continue;
            try {
                rv.setProperty(n, String.valueOf(m.invoke(o)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a getter the driver does not support
            }
        }
        return rv;
    }

    private Utils() {}
}
