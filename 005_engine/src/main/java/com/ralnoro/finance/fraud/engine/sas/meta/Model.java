package com.ralnoro.finance.fraud.engine.sas.meta;

/**
 * A scoring model and the history segments, by table, it reads.
 */
public class Model {
    public final String name;
    public final MEHSegment[][] segments;
    /** Segments keyed by more than one field, null when there are none. */
    public final MEHSegment[] compositeKeySegments;

    public Model(final String name, final MEHSegment[][] segments, final MEHSegment[] compositeKeySegments) {
        this.name = name;
        this.segments = segments;
        this.compositeKeySegments = compositeKeySegments;
    }

    @Override
    public String toString() {
        return name;
    }
}
