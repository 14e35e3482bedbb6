package com.ralnoro.finance.fraud.engine.client.jmx;

/**
 * The engine's management interface over JMX.
 */
public interface OSEMXBean {
    /**
     * A snapshot of the statistics whose names match regex.
     * @param flags the caller's print options; the snapshot does not depend on them
     * @param includeNull whether empty statistics are included
     */
    OSEStats getStats(String regex, int flags, boolean includeNull);
}
