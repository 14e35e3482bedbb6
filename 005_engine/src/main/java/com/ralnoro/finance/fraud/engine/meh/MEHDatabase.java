package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;

import java.sql.SQLException;

/**
 * The tables of the message entity history, in one schema, and how the database keeps their
 * bytes.
 */
public class MEHDatabase {
    public final String schema;
    public final MEHTable[] tables;
    /** The most segments a table holds per entity. */
    public final int maximumTableSegmentCount;
    public DatabaseType type = DatabaseType.DB2;
    public SQLByteStorage storage = type.defaultStorage;
    /** Whether segment bytes are deflated before they are stored. */
    public boolean compressEnabled;

    public MEHDatabase(final String schema, final MEHTable[] tables) {
        this.schema = schema;
        this.tables = tables;
        int max = 0;
        for (int i = 0; i < tables.length; i++) {
            tables[i].index = i;
            max = Math.max(max, tables[i].segmentLimit);
        }
        maximumTableSegmentCount = max;
        initTables();
    }

    private void initTables() {
        for (final MEHTable t : tables) t.init(this);
    }

    /** The kind of database; it also sets how bytes are kept, to that kind's way. */
    public void setType(final DatabaseType type) {
        this.type = type;
        this.storage = type.defaultStorage;
        initTables();
    }

    public void setStorage(final SQLByteStorage storage) {
        this.storage = storage;
        initTables();
    }

    public void setCompressEnabled(final boolean compressEnabled) {
        this.compressEnabled = compressEnabled;
        initTables();
    }

    /** Calls the visitor for each table, in order. */
    public void visitTables(final MEHTable.Visitor<?> visitor) throws SQLException {
        for (final MEHTable t : tables) visitor.visitTable(t);
    }

    /** The table of that kind, or null. */
    public MEHTable getTable(final MEHTable.Type type) {
        for (final MEHTable t : tables) if (t.type == type) return t;
        return null;
    }
}
