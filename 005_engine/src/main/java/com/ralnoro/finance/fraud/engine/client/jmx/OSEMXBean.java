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

    /** Writes the entity history to files in the directory. */
    void exportMEHData(String directory);

    /** Reads the entity history from files that exportMEHData wrote in the directory. */
    void importMEHData(String directory);

    /** Deletes entity history, as the arguments say; returns how many entries it deleted. */
    int purgeMEH(String arguments);
}
