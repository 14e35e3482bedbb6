package com.ralnoro.finance.fraud.engine.meh;

/**
 * How many rows a history table holds.
 */
public class TableStats {
    public final MEHTable table;
    public long rows;

    public TableStats(final MEHTable table) {
        this.table = table;
    }

    @Override
    public String toString() {
        return table + ": " + rows + " rows";
    }
}
