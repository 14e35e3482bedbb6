/*
 * Picks the SqlConnection routine that writes a transaction's parameters, grouped by segment type,
 * into a table. Each constant passes its arguments unchanged to insertNarrow, insertWide or
 * insertLiteral, so callers switch row layout by choosing a constant, and any SQLException reaches
 * them directly.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;

public enum InsertType {
    NARROW {
                @Override
                public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertNarrow(table, txn, paramsBySegmentType);
                }
            },
    WIDE {
                @Override
                public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertWide(table, txn, paramsBySegmentType);
                }
            },
    LITERAL {
                @Override
                public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
                    cnxn.insertLiteral(table, txn, paramsBySegmentType);
                }
            };

    public abstract void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException;
}
