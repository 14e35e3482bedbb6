package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The encoding of the transaction's bytes, as the database names it ("A" for ASCII).
 */
public class EncodingParameter extends SqlParam {
    public EncodingParameter(final ColumnInfo columnInfo) {
        super(columnInfo);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        ps.setString(index, txn.getEncoding().sqlValue);
    }
}
