package com.ralnoro.finance.fraud.engine.client.jmx;

/**
 * The engine's management interface over JMX.
 */
public interface OSEMXBean {
    /**
     * A snapshot of the statistics whose names match regex.
     * @param flags bit 1 prints bucket counts, bit 2 bucket percents
     * @param includeNull whether empty statistics are printed too
     */
    OSEStats getStats(String regex, int flags, boolean includeNull);
}
