package com.ralnoro.finance.fraud.engine.meh;

/**
 * The tables of the message entity history, in one schema.
 */
public class MEHDatabase {
    public final String schema;
    public final MEHTable[] tables;

    public MEHDatabase(final String schema, final MEHTable[] tables) {
        this.schema = schema;
        this.tables = tables;
        for (int i = 0; i < tables.length; i++) tables[i].index = i;
    }
}
