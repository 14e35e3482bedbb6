/*
 * Drains every segment queue of one table, writes the drained values over one connection from meh,
 * and commits once at the end. run owns the connection, shuts it down after a failure and releases
 * it in every case. write chooses a delete, an update or an insert for each value.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Writes the segments a local cache has stored since its last run to one table of an SQL
 * history, in one database transaction: each is updated, inserted when it has no row yet, or
 * deleted. When the database fails, the segments wait for the next run.
 */
class CommitTask implements Runnable {
    private static final Logger logger = Logger.getLogger(CommitTask.class);
    private final SQLMEH meh;
    private final int table;

    CommitTask(final SQLMEH meh, final int table, final MEH.CacheConfig cacheConfig) {
        this.meh = meh;
        this.table = table;
    }

    @Override
    public void run() {
        // One drained array per segment queue, so a failed run can hand each array back to the
        // queue it came from.
        final PersistValue[][] pending = new PersistValue[meh.pendingCommits[table].length][];
        int count = 0;
        for (int s = 0; s < pending.length; s++) {
            pending[s] = meh.pendingCommits[table][s].drain();
            count += pending[s].length;
        }
        // With nothing queued, no connection is taken.
        if (count == 0) return;
        SQLMEHConnection cnxn = null;
        try {
            cnxn = meh.getSQLConnection();
            // Every row written in this run gets the same timestamp.
            final Timestamp ts = new Timestamp(System.currentTimeMillis());
            for (final PersistValue[] values : pending) {
                for (final PersistValue v : values) write(cnxn, v, ts);
            }
            cnxn.commit();
        } catch (SQLException | RuntimeException e) {
            logger.error(meh + "commit of " + count + " segments of " + meh.database.tables[table] + " failed; tried again later", e);
            // The drained values go back ahead of any queued since, so the next run writes them
            // first.
            for (int s = 0; s < pending.length; s++) meh.pendingCommits[table][s].addToFront(pending[s]);
            if (cnxn != null) cnxn.shutdown();
        } finally {
            if (cnxn != null) cnxn.release();
        }
    }

    private static void write(final SQLMEHConnection cnxn, final PersistValue v, final Timestamp ts) throws SQLException {
        final MEHTable t = v.segment.table;
        // A null value means the stored segment is to be deleted.
        if (v.value == null) {
            final PreparedStatement ps = cnxn.getDeleteStatement(t.index);
            MEHTable.setKeyParameters(ps, 1, v.multiOrgId, v.key, v.segment.index);
            ps.executeUpdate();
            return;
        }
        final PreparedStatement update = cnxn.getUpdateStatement(t.index);
        // The update binds the value columns first and the key after them, starting at the index
        // setValueParameters returns.
        MEHTable.setKeyParameters(update, t.setValueParameters(update, 1, v.value.contentVersion, v.value.payload, ts), v.multiOrgId, v.key,
                v.segment.index);
        // When no row was updated, the key has none yet, so it is inserted with the key columns
        // bound first.
        if (update.executeUpdate() == 0) {
            final PreparedStatement insert = cnxn.getInsertStatement(t.index);
            t.setValueParameters(insert, MEHTable.setKeyParameters(insert, 1, v.multiOrgId, v.key, v.segment.index), v.value.contentVersion,
                    v.value.payload, ts);
            insert.executeUpdate();
        }
    }
}
