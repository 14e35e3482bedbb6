/*
 * Builds one line describing a class, read from its package manifest and its code source.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

/**
 * What the manifest says of the jar a class came from.
 */
public final class Packages {

    public static String implementationInfo(final Class<?> c) {
        final Package p = c.getPackage();
        // A class may have no package, so both manifest values then stay null.
        final String title = p == null ? null : p.getImplementationTitle();
        final String version = p == null ? null : p.getImplementationVersion();
        final java.security.CodeSource src = c.getProtectionDomain().getCodeSource();
        // With no version the text says "(no version)"; with no code source the " from" part is
        // left out.
        return c.getName() + ": " + (title == null ? "" : title + " ") + (version == null ? "(no version)" : version)
            + (src == null ? "" : " from " + src.getLocation());
    }

    private Packages() {}
}
