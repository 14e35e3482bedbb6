package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The history of a transaction under local locks instead of the store's row locks: its
 * entities are locked in this process from fetch until its segments are written, and read and
 * written on one store connection.
 */
public class LocalLockMEHConnection extends LocalMEHConnection {
    private List<String> locked = Collections.emptyList();
    private SQLMEHConnection sql;

    public LocalLockMEHConnection(final SQLMEH meh) {
        super(meh);
    }

    @Override
    public void fetch(final ServerTransaction txn) {
        final List<String> keys = new ArrayList<String>();
        for (final MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (final MEHSegment seg : tsegs) {
                if (seg.hasKeyValue(txn)) keys.add(key(txn, seg));
            }
        }
        locked = sqlMeh.cache.lock(keys);
        try {
            txn.segmentRowsExists = 0;
            sqlMeh.sqlFetch(txn);
            sql = (SQLMEHConnection) txn.meh;
        } catch (RuntimeException | Error e) {
            sqlMeh.cache.unlock(locked);
            throw e;
        }
        txn.meh = this;
    }

    @Override
    public void store(final ServerTransaction txn) {
        try {
            sql.store(txn);
        } finally {
            sql.release();
            sql = null;
            sqlMeh.cache.unlock(locked);
        }
    }
}
