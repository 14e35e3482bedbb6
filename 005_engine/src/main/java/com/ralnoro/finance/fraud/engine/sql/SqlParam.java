package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The value of one column of an insert, usually taken from a transaction field of the same
 * name. Parameters order by the segment of their field, then by column, so that those of one
 * segment come together.
 */
public abstract class SqlParam implements Comparable<SqlParam> {
    public static final SqlParam[] EMPTY_ARRAY = new SqlParam[0];

    /** The field name, or the column name of a value that comes from no field. */
    public final String name;
    public final String columnName;
    public final String tableName;
    protected final ColumnInfo columnInfo;
    protected final Field field;

    protected SqlParam(final ColumnInfo columnInfo, final Field field) {
        this.columnInfo = columnInfo;
        this.field = field;
        this.columnName = columnInfo.columnName;
        this.tableName = columnInfo.tableName;
        this.name = field == null ? columnInfo.columnName : field.name;
    }

    protected SqlParam(final ColumnInfo columnInfo) {
        this(columnInfo, null);
    }

    /** The segment of the field, null for a value that comes from no field. */
    public SegmentType getSegmentType() {
        return field == null ? null : field.segmentType;
    }

    public boolean allowsNull() {
        return columnInfo.nullable;
    }

    /** Whether the transaction holds the value: the field's segment is there. */
    public boolean appliesTo(final Transaction txn) {
        return field == null || txn.hasSegment(field.segmentType);
    }

    /** Binds the value, or NULL when the transaction has none. */
    public void setParameter(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        if (!appliesTo(txn) || (field != null && field.isMissing(txn))) {
            ps.setNull(index, columnInfo.dataType);
        } else {
            set(ps, index, txn);
        }
    }

    protected abstract void set(PreparedStatement ps, int index, Transaction txn) throws SQLException;

    @Override
    public int compareTo(final SqlParam o) {
        final SegmentType a = getSegmentType(), b = o.getSegmentType();
        if (a != b) {
            if (a == null) return -1;
            if (b == null) return 1;
            return a.compareTo(b);
        }
        return columnName.compareTo(o.columnName);
    }

    @Override
    public String toString() {
        return columnName + "=" + name;
    }
}
