/*
 * Binds one fixed string, set at construction, for every transaction. Since there is no field,
 * appliesTo is always true and setParameter always calls set.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The same text for every transaction.
 */
public class StringParameter extends SqlParam {
    /**
     * The same value is bound for every row, whatever the transaction.
     */
    private final String value;

    public StringParameter(final ColumnInfo columnInfo, final String value) {
        super(columnInfo);
        this.value = value;
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        ps.setString(index, value);
    }
}
