/*
 * Static checks of configured values, each throwing a ConfigurationException that names the
 * setting at fault.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import io.netty.util.Version;

/**
 * Checks of configured values.
 */
public final class Configurations {

    public static <T> T ensureNotNull(final String name, final T value) {
        if (value == null) throw new ConfigurationException(name + " is not set");
        return value;
    }

    public static String ensureNotEmpty(final String name, final String value) {
        // A value of only whitespace counts as not set, yet the value is returned as given,
        // untrimmed.
        if (value == null || value.trim().isEmpty()) throw new ConfigurationException(name + " is not set");
        return value;
    }

    /** Netty 4.1 is required: the clients use classes that 4.2 removed. */
    public static void checkNettyVersion() {
        // Version.identify() lists the Netty artifacts on the classpath, and any whose version
        // does not start with 4.1. fails the check, so a mix of versions is rejected as well.
        for (final Version v : Version.identify().values()) {
            if (!v.artifactVersion().startsWith("4.1.")) {
                throw new ConfigurationException(v.artifactId() + " " + v.artifactVersion() + ": Netty 4.1 is required");
            }
        }
    }

    private Configurations() {}
}
