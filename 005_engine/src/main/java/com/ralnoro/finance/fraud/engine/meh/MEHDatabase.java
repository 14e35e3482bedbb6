package com.ralnoro.finance.fraud.engine.meh;

/**
 * The tables of the message entity history, in one schema.
 */
public class MEHDatabase {
    public final String schema;
    public final MEHTable[] tables;
    /** The most segments a table holds per entity. */
    public final int maximumTableSegmentCount;

    public MEHDatabase(final String schema, final MEHTable[] tables) {
        this.schema = schema;
        this.tables = tables;
        int max = 0;
        for (int i = 0; i < tables.length; i++) {
            tables[i].index = i;
            max = Math.max(max, tables[i].segmentLimit);
        }
        maximumTableSegmentCount = max;
    }
}
