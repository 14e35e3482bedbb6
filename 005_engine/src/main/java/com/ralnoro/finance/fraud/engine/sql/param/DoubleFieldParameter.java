/*
 * Binds a field's numeric value as a double. SqlParam.setParameter calls set only when the field's
 * segment is present and the field is not missing, and binds NULL otherwise.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's numeric value.
 */
public class DoubleFieldParameter extends SqlParam {
    public DoubleFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        ps.setDouble(index, field.getDouble(txn));
    }
}
