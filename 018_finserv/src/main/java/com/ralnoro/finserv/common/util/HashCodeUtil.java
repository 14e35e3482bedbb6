package com.ralnoro.finserv.common.util;

/**
 * Builds hash codes field by field.
 */
public final class HashCodeUtil {

    private static final int PRIME = 37;

    /** The hash so far, combined with one more int value. */
    public static int hash(final int seed, final int value) {
        return PRIME * seed + value;
    }

    private HashCodeUtil() {
    }
}
