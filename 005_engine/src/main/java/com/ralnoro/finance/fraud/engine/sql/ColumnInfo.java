package com.ralnoro.finance.fraud.engine.sql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

/**
 * A table column as the database describes it. Columns order by name.
 */
public class ColumnInfo implements Comparable<ColumnInfo> {

    /** Columns that must have a value first, then by name. */
    public static final Comparator<ColumnInfo> nullableAlphaComparator =
        Comparator.comparing((ColumnInfo c) -> c.nullable).thenComparing(c -> c.columnName);

    public final String tableName;
    public final String columnName;
    /** The {@link java.sql.Types} code. */
    public final int dataType;
    /** The type as the database names it, such as VARCHAR or TIMESTAMP. */
    public final String databaseSpecificTypeName;
    public final int columnSize;
    public final int decimalDigits;
    public final boolean nullable;

    public ColumnInfo(final String tableName, final String columnName, final int dataType, final String typeName,
                      final int columnSize, final int decimalDigits, final boolean nullable) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.databaseSpecificTypeName = typeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.nullable = nullable;
    }

    /** The column at the current row of {@link DatabaseMetaData#getColumns}. */
    public ColumnInfo(final ResultSet rs) throws SQLException {
        this(rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
             rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
    }

    @Override
    public int compareTo(final ColumnInfo o) {
        return columnName.compareTo(o.columnName);
    }

    @Override
    public String toString() {
        return columnName + " " + databaseSpecificTypeName + "(" + columnSize + (decimalDigits > 0 ? "," + decimalDigits : "") + ")"
            + (nullable ? "" : " NOT NULL");
    }
}
