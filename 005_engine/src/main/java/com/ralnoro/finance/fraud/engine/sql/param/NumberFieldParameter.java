/*
 * Binds a field's numeric value as a BigDecimal rounded to the column's scale.
 * SqlParam.setParameter binds NULL instead when the segment is absent or the field is missing.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's numeric value, into an Oracle NUMBER column at its scale.
 */
public class NumberFieldParameter extends SqlParam {
    public NumberFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 12.345 stays 12.345, and
        // with decimalDigits 2 HALF_UP rounding gives 12.35.
        ps.setBigDecimal(index, BigDecimal.valueOf(field.getDouble(txn)).setScale(columnInfo.decimalDigits, RoundingMode.HALF_UP));
    }
}
