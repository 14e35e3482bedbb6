package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;

/**
 * Selects how a transaction's segment parameters are inserted.
 */
public enum InsertType {
    /**
     * Each constant only delegates to the matching SqlConnection method; the SQL shape is decided
     * there.
     */
    NARROW {
                @Override
                public void insert(Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertNarrow(txn, paramsBySegmentType);
                }
            },
    WIDE {
                @Override
                public void insert(Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertWide(txn, paramsBySegmentType);
                }
            },
    LITERAL {
                @Override
                public void insert(Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertLiteral(txn, paramsBySegmentType);
                }
            };

    public abstract void insert(Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException;
}
