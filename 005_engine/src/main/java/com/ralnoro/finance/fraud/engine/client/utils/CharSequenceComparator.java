package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.Comparator;

/**
 * Orders any CharSequences, Strings and StringBuilders alike, char by char.
 */
public final class CharSequenceComparator implements Comparator<CharSequence> {
    public static final CharSequenceComparator comparator = new CharSequenceComparator();

    @Override
    public int compare(final CharSequence a, final CharSequence b) {
        return CharSequence.compare(a, b);
    }

    private CharSequenceComparator() {}
}
