/*
 * Binds a field's decoded, trimmed text as a string parameter. SqlParam.setParameter binds NULL
 * instead when the field's segment is absent or the field is missing from the transaction.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's text, trimmed.
 */
public class StringFieldParameter extends SqlParam {
    public StringFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        // The builder starts with a capacity equal to the field's length.
        final StringBuilder sb = new StringBuilder(field.length);
        field.decodeTrim(txn, sb);
        ps.setString(index, sb.toString());
    }
}
