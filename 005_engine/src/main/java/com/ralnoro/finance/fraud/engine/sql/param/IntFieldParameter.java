/*
 * Binds a field's decoded integer as an SQL INTEGER parameter. SqlParam.setParameter binds NULL
 * instead when the field's segment is absent or the field is missing.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's integer value.
 */
public class IntFieldParameter extends SqlParam {
    public IntFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        // The decoded value is an int, so it must fit in 32 bits.
        ps.setInt(index, field.decodeInt(txn));
    }
}
