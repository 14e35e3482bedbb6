package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.SQLException;
import java.util.Comparator;

/**
 * A row waiting in a batch to be inserted.
 */
public class PendingInsert {
    /** By table, then by parameter set, so that rows that share a statement come together. */
    public static final Comparator<PendingInsert> tableParamsComparator =
        Comparator.comparing((PendingInsert p) -> p.table).thenComparingInt(p -> System.identityHashCode(p.params));

    public final String table;
    public final Transaction txn;
    public final SqlParam[][] params;

    public PendingInsert(final String table, final Transaction txn, final SqlParam[][] params) {
        this.table = table;
        this.txn = txn;
        this.params = params;
    }

    /** Inserts the row the database's way. */
    public void insert(final SqlConnection cnxn) throws SQLException {
        cnxn.database.insertType.insert(table, txn, params, cnxn);
    }
}
