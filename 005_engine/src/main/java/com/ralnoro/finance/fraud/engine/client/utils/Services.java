package com.ralnoro.finance.fraud.engine.client.utils;

import org.apache.log4j.Logger;

/**
 * Shuts services down without letting one failure stop the others.
 */
public final class Services {
    private static final Logger logger = Logger.getLogger(Services.class);

    /** Shuts s down if it is not null; a failure is logged. */
    public static void shutdown(final Shutdownable s) {
        if (s == null) return;
        try {
            s.shutdown();
        } catch (RuntimeException e) {
            logger.error("shutdown of " + s + " failed", e);
        }
    }

    public static void shutdown(final Shutdownable[] services) {
        if (services != null) for (final Shutdownable s : services) shutdown(s);
    }

    private Services() {}
}
