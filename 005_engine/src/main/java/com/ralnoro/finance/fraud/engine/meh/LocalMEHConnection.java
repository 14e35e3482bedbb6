package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

/**
 * The history of a transaction through the local cache: segments found there are used as they
 * are, the others are read from the store; stored segments go to the cache at once and to the
 * store with the next commit of their table.
 */
public class LocalMEHConnection extends MEHConnection {
    protected final SQLMEH sqlMeh;

    public LocalMEHConnection(final SQLMEH meh) {
        super(meh);
        this.sqlMeh = meh;
    }

    /** The cache's key of a segment of the transaction's entity. */
    protected static String key(final ServerTransaction txn, final MEHSegment seg) {
        return seg.table.index + "_" + seg.index + "_" + txn.getTenantMultiOrg().id + "_" + seg.getKeyFieldValue(txn);
    }

    @Override
    public void fetch(final ServerTransaction txn) {
        txn.segmentRowsExists = 0;
        boolean missing = false;
        for (final MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (int s = 0; s < tsegs.length; s++) {
                final MEHSegment seg = tsegs[s];
                if (!seg.hasKeyValue(txn)) continue;
                final CacheValue v = sqlMeh.cache.get(key(txn, seg));
                if (v == null) {
                    missing = true;
                } else {
                    seg.load(txn, v.contentVersion, v.payload);
                    txn.setSegmentRowExists(seg, s);
                }
            }
        }
        if (missing) fetchFromSQL(txn);
        txn.meh = this;
    }

    /** Reads from the store the segments the cache does not hold; the store connection is given back. */
    protected void fetchFromSQL(final ServerTransaction txn) {
        sqlMeh.sqlFetch(txn);
        final SQLMEHConnection sql = (SQLMEHConnection) txn.meh;
        sql.rollback();
        sql.release();
    }

    @Override
    public void store(final ServerTransaction txn) {
        for (final MEHSegment[] tsegs : txn.getMEHSegments()) {
            for (final MEHSegment seg : tsegs) {
                if (!seg.hasKeyValue(txn) || !seg.persistRequired(txn)) continue;
                final String key = key(txn, seg);
                CacheValue v = null;
                if (seg.getPersistInd(txn).op == PersistInd.Op.DELETE) {
                    sqlMeh.cache.remove(key);
                } else {
                    v = new CacheValue(txn, seg);
                    sqlMeh.cache.put(key, v);
                }
                sqlMeh.pendingCommits[seg.table.index][seg.index].add(new PersistValue(seg, txn.getTenantMultiOrg().id, seg.getKeyFieldValue(txn), v));
            }
        }
    }

    /** Made for one transaction, so there is nothing to give back. */
    @Override
    public void release() {
    }
}
