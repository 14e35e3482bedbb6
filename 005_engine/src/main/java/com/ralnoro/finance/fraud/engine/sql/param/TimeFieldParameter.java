/*
 * Binds a field's time value as an SQL time of day, reading the field's milliseconds and
 * converting them in UTC. SqlParam.setParameter binds NULL instead when the segment is absent or
 * the field is missing.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.sql.Time;
import java.util.Calendar;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A field's time of day, read as UTC.
 */
public class TimeFieldParameter extends SqlParam {
    public TimeFieldParameter(final ColumnInfo columnInfo, final Field field) {
        super(columnInfo, field);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        // The UTC calendar makes the driver take the time of day in UTC, not in the JVM's default
        // zone.
        ps.setTime(index, new Time(field.decodeMilliTime(txn)), Calendar.getInstance(Utils.UTC));
    }
}
