package com.ralnoro.finance.fraud.engine.meh;

/**
 * A table of the message entity history: V tables keep user variable segments, Z tables the
 * models' own segments. Each row holds up to segmentLimit segments of one entity.
 */
public class MEHTable {

    public enum Type {
        V, Z
    }

    public final String name;
    public final Type type;
    public final int segmentLimit;
    /** Position in the database's tables. */
    public int index;

    public MEHTable(final String name, final Type type, final int segmentLimit) {
        this.name = name;
        this.type = type;
        this.segmentLimit = segmentLimit;
    }

    @Override
    public String toString() {
        return name;
    }
}
