/*
 * Binds a field's bytes unchanged to an insert parameter. set is reached through
 * SqlParam.setParameter, which binds NULL instead when the field's segment is absent or the field
 * is missing.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's bytes as they are.
 */
public class ByteArrayFieldParameter extends SqlParam {
    public ByteArrayFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        // The buffer is sized to the field's length and filled from offset 0, so the whole field
        // is bound.
        final byte[] bytes = new byte[field.length];
        field.getByteArray(txn, bytes, 0);
        ps.setBytes(index, bytes);
    }
}
