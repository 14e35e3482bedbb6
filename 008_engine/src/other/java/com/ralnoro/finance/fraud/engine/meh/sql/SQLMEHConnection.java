/*
 * Moves MEH segment rows between a relational store and transactions over one JDBC connection per
 * instance. fetchFromStore reads only segments whose fetch state is NEEDED, either through a
 * select stored procedure or through per-table SELECTs sized by the needed count, and then inserts
 * stub rows for the segments that were not found. updateStore first queues segments with
 * asynchronous updates enabled onto shared pending lists, then writes the rest in batches or one
 * at a time, and then commits or rolls back. commitPending drains a pending list into insert,
 * update and delete batches under that list's lock, and puts the entries back at the front of the
 * list if anything fails. Prepared statements are cached per table and cleared before each reuse;
 * reconnect drops them along with the old connection.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.DNXAction;
import com.ralnoro.finance.fraud.engine.client.DnxException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.meh.CacheValue;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;
import com.ralnoro.finance.fraud.engine.meh.SegmentLocks;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;

/**
 * Per-connection state lives here: statement caches, the write timestamp and the scratch buffers
 * for asynchronous commits. fetchState, cacheValues, segmentKeys, mehSegmentByType and logger are
 * not declared in this class, so they come from MEHConnection.
 */
@SuppressWarnings ({"PointlessBooleanExpression", "ConstantConditions"})
public class SQLMEHConnection
        extends MEHConnection {
    // dnxInit binds zInsertVersion as the version parameter for Z tables and vInsertVersion for
    // every other table type.
    private static final String vInsertVersion = "1";
    private static final String zInsertVersion = "STUB";

    // The "[name] " prefix that begins this connection's log lines; toString returns it.
    public final String stringValue;
    // Statement caches indexed by table index; copyPreparedStmts serves dnxCopy. selects has a
    // second index for the row count, because each count has its own SELECT text.
    private final PreparedStatement[] inserts;
    private final PreparedStatement[] updates;
    private final PreparedStatement[] deletes;
    private final PreparedStatement[][] selects;
    private final PreparedStatement[] copyPreparedStmts;
    // Prepared lazily from meh.selectProc and meh.updateProc, and set back to null by
    // clearStatements.
    private CallableStatement selectStoredProc;
    private CallableStatement updateStoredProc;

    // Scratch buffer for getPaddedKey, reset on every call; callers keep the String it returns,
    // not the buffer.
    final StringBuilder sb = new StringBuilder();

    /**
     * If we are using pended updates (async updates) then
     * this is where we stage the updateVals.
     */
    private FastList<PersistValue> updateVals;

    // connection is replaced by reconnect; every cached statement was prepared on whichever
    // connection is current.
    final SQLMEH meh;
    Connection connection;
    /**
     * List used to buffer asynchronous updates while they are drained and applied.
     */
    private final FastList<PersistValue> commitList;

    /**
     * Set used to deduplicate pended commitList entries
     * as the list is being drained.
     */
    private final Set<CacheValue> dedup;

    // Created lazily by getTimestamp and reset by updateStore and clear, so all rows written in
    // one unit of work share one time. At the end of updateStore, a non-null value means something
    // was written.
    private Timestamp timestamp;

    // Drops cached statements without closing them. reconnect calls it after the old connection is
    // closed, because JDBC statements belong to the connection that prepared them.
    private void clearStatements() {
        Arrays.fill(inserts, null);
        Arrays.fill(updates, null);
        Arrays.fill(deletes, null);
        Arrays.fill(copyPreparedStmts, null);
        for (PreparedStatement[] s : selects) {
            Arrays.fill(s, null);
        }
        selectStoredProc = null;
        updateStoredProc = null;
    }

    /**
     * This checks ALL segments in ALL tables for those that need to be fetched.
     */
    int getRemainingFetchCount() {
        // Counts NEEDED entries over every table; for example, states [NEEDED, FETCHED] and
        // [NEEDED, NEEDED] give 3.
        int rv = 0;
        for (SegmentFetchState[] fss : fetchState) {
            for (SegmentFetchState fs : fss) {
                if (fs == SegmentFetchState.NEEDED) {
                    ++rv;
                }
            }
        }
        return rv;
    }

    CallableStatement getSelectStoredProcCallableStatement()
            throws SQLException {
        // Prepared once per connection. On reuse, clear resets parameters, warnings and batch, so
        // values bound by an earlier call cannot carry over.
        if (selectStoredProc == null) {
            selectStoredProc = connection.prepareCall(meh.selectProc.selectStoredProcStatement);
        } else {
            clear(selectStoredProc);
        }
        return selectStoredProc;
    }

    CallableStatement getUpdateStoredProcCallableStatement()
            throws SQLException {
        if (updateStoredProc == null) {
            updateStoredProc = connection.prepareCall(meh.updateProc.updateStatement);
        } else {
            clear(updateStoredProc);
        }
        return updateStoredProc;
    }

    // Each call in a unit of work returns the same instance. Callers such as the DELETE paths call
    // it only to set the field, so that updateStore sees a write and commits.
    private Timestamp getTimestamp() {
        if (timestamp == null) {
            timestamp = new Timestamp(System.currentTimeMillis());
        }
        return timestamp;
    }

    @Override
    public void clear() {
        // Forgets the timestamp as well, so the next unit of work gets a fresh time.
        super.clear();
        timestamp = null;
    }

    private void reconnect()
            throws MEHConnectException {
        // The timing covers closing the old connection as well as opening the new one.
        long t = System.nanoTime();
        if (connection != null) {
            closeConnection();
        }
        clearStatements();
        try {
            connection = meh.connect();
            // Nanoseconds are logged as milliseconds; for example, 2,500,000 ns / 1,000,000 gives
            // "2.5ms".
            t = System.nanoTime() - t;
            if (logger.isInfoEnabled()) {
                logger.info(
                        this + String.format(
                                "connected elapsed=%1.1fms",
                                (double) t / TimeUnit.MILLISECONDS.toNanos(1)));
            }
            meh.connectStats.addElapsedNanos(t);
        } catch (MEHConnectException e) {
            meh.connectStats.error(e);
            meh.disable(e.getMessage());
            throw e;
        }
    }

    SegmentFetchState getFetchState(MEHSegment seg) {
        // Indexed by the segment's table index and then by its index within that table.
        return fetchState[seg.table.index][seg.index];
    }

    // True as soon as any segment of the transaction is still NEEDED; fetchFromStore returns early
    // when this is false.
    boolean needsFetch(ServerTransaction txn) {
        for (MEHSegment[] segs : txn.getMEHSegments()) {
            for (MEHSegment seg : segs) {
                if (getFetchState(seg) == SegmentFetchState.NEEDED) {
                    return true;
                }
            }
        }
        return false;
    }

    // First pass: queues each changed, versioned segment whose async updates are enabled onto its
    // pending list. The second pass runs only if some put hit the flush threshold, and it flushes
    // every list of the transaction at or above that threshold.
    private void storePendable(ServerTransaction txn) {
        AsyncUpdates[][] pending = meh.asyncUpdates;
        boolean needsCommit = false;
        for (MEHSegment[] segs : txn.getMEHSegments()) {
            for (MEHSegment seg : segs) {
                int t = seg.table.index;
                int s = seg.index;
                AsyncUpdates p = pending[t][s];
                // A null entry in meh.asyncUpdates means this segment is written synchronously by
                // updateStore instead.
                if (p == null) {

                    // pendable updates for this segment are not enabled.

                    continue;
                }
                // The finally runs for every async-enabled segment, including the ones skipped by
                // continue, so each of them is unlocked here.
                try {
                    PersistInd.Op op = seg.getPersistInd(txn).op;
                    if (op == PersistInd.Op.NONE) {

                        // pended updates are enabled for this segment however there
                        // is nothing to update or delete.

                        continue;
                    }

                    // Updates are enabled for this segment which has changed.
                    // We can accumulate the contribution to the durable store for later update.

                    CacheValue val = cacheValues[t][s];
                    // With no cached value for this segment, one is built from the transaction and
                    // segment.
                    if (val == null) {
                        val = new CacheValue(txn, seg);
                    }
                    String v = val.contentVersion;
                    // A null, empty or single-space content version counts as unversioned.
                    if (v == null || v.isEmpty() || " ".equals(v)) {

                        // The segment has not been versioned yet, so there is nothing to pend.

                        continue;
                    }
                    // The cheap get skips the CAS once the task is running; compareAndSet lets
                    // only one caller schedule it. The first run comes one poll interval later,
                    // then it repeats every interval; for example, 500 ms gives runs at 500, 1000,
                    // 1500 ms.
                    if (!p.started.get()) {
                        if (p.started.compareAndSet(false, true)) {
                            long millis = p.config.pollIntervalMillis;
                            CommitTask task = new CommitTask(meh, p);
                            p.commitScheduledExecutorSvc
                                    .scheduleAtFixedRate(task, millis, millis, TimeUnit.MILLISECONDS);
                        }
                    }

                    // The held lock key is reused when there is one; otherwise a key is built from
                    // the transaction.
                    SegmentLocks.Key key = segmentKeys[t][s];
                    if (key == null) {
                        key = new SegmentLocks.Key(txn, seg);
                    }
                    // A segment still NEEDED had no row fetched, so commitPending will INSERT it
                    // rather than UPDATE it.
                    boolean insert = fetchState[t][s] == SegmentFetchState.NEEDED;
                    PersistValue pv = new PersistValue(key, val, insert);
                    // needsCommit is set only when put's result equals flushThreshold exactly.
                    if (p.list.put(pv) == p.config.flushThreshold) {
                        needsCommit = true;
                    }
                } finally {
                    unlock(seg);
                }
            }
        }
        if (!needsCommit) {
            return;
        }
        for (MEHSegment[] segs : txn.getMEHSegments()) {
            for (MEHSegment seg : segs) {
                AsyncUpdates p = pending[seg.table.index][seg.index];
                if (p == null) {
                    continue;
                }
                // Note: ignores async commit busy threshold.
                if (p.list.size() >= p.config.flushThreshold) {
                    try {
                        commitPending(p);
                    } catch (MEHConnectException | TimeoutException | SQLException e) {
                        // The rest of the flush is abandoned. Entries drained before the failure
                        // were put back on their list by commitPending's finally.
                        logger.debug("Pending updates list length warranted processing but an error occurred.", e);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Update the durable store with any pended updates for this table.
     * If the table is currently being updated, synchronize to wait it out.
     * Entries that share the same cache value are applied only once.
     *
     * @return false if there was nothing to commit, otherwise whether the drained
     * count reached the busy threshold.
     */
    boolean commitPending(AsyncUpdates pendingCommits)
            throws MEHConnectException, TimeoutException, SQLException {
        // The lock serialises drains of one list across connections. commitList, dedup and
        // updateVals are this instance's scratch, cleared in the finally.
        PersistValue[] array = null;
        synchronized (pendingCommits.commitLock) {
            try {
                // The previous call's finally always leaves commitList empty.
                assert commitList.size() == 0;
                pendingCommits.list.drain(commitList);
                int sz = commitList.size();
                if (sz <= 0) {
                    return false;
                }
                if (updateVals == null) {
                    // At least 200 slots, or the drained count if larger; for example, 50 gives
                    // 200 and 350 gives 350.
                    int max = Math.max(200, sz);
                    updateVals = new FastList<>(new PersistValue[max]);
                }

                // Read directly from the backing array; only indices 0 to sz-1 are used.
                array = commitList.getInternalArray();
                int t = pendingCommits.tbl.index;
                PreparedStatement insert = null;
                PreparedStatement update = null;
                PreparedStatement delete = null;
                PreparedStatement ps = null;
                int insertCnt = 0;
                int updateCnt = 0;
                int deleteCnt = 0;
                int duplicateCnt = 0;
                String stxt = pendingCommits.stxt;
                SQLByteStorage storage = pendingCommits.tbl.storage;

                for (int i = 0; i < sz; ++i) {
                    PersistValue pv = array[i];
                    CacheValue cv = pv.value;
                    // Identity-based. One CacheValue queued several times is written once, and the
                    // write reads its payload now, so the first occurrence writes the newest
                    // content.
                    if (!dedup.add(cv)) {

                        // This cache value has already been applied in this batch.

                        ++duplicateCnt;
                    } else {
                        String version;
                        byte[] payload;
                        // Both fields are read under the value's monitor, so the version and
                        // payload written belong together.
                        synchronized (cv) {
                            version = cv.contentVersion;
                            payload = cv.payload;
                        }

                        // An empty payload means the segment was deleted, so it goes to the DELETE
                        // batch with only WHERE parameters from position 1.
                        if (payload.length > 0) {
                            if (pv.insert) {
                                if (insert == null) {
                                    insert = getInsertStatement(t);
                                }
                                ps = insert;
                                ++insertCnt;
                                // no update reference saved
                            } else {

                                if (update == null) {
                                    update = getUpdateStatement(t);
                                }

                                ps = update;
                                ++updateCnt;
                                // Update PersistValues are kept in batch order, so result i of the
                                // update batch maps to updateVals.get(i).
                                updateVals.add(pv);
                            }

                            // Parameter order: 1 version, 2 timestamp. The storage columns start
                            // at 3 and are followed by the key's WHERE parameters.
                            ps.setString(1, version);
                            ps.setTimestamp(2, getTimestamp());
                            // setParameters returns the next free parameter index, which becomes
                            // the start of the key's WHERE parameters.
                            int param = storage.setParameters(ps, 3, payload, meh.database.compressEnabled);
                            pv.key.setWhereParameters(ps, param, stxt);
                            ps.addBatch();
                        } else {
                            if (delete == null) {
                                delete = getDeleteStatement(t);
                            }
                            pv.key.setWhereParameters(delete, 1, stxt);
                            delete.addBatch();
                            ++deleteCnt;
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace(toString() + pv.key);
                        }
                    }
                }
                // Batches run in the order insert, delete, update, and all of them share the
                // connection's transaction until commit.
                if (insert != null) {
                    insert.executeBatch();
                }
                if (delete != null) {
                    delete.executeBatch();
                }
                if (update != null) {
                    // A count of 1 means the row was updated. A count of 0 means no row matched,
                    // so the row is inserted one at a time and the counters move from updates to
                    // inserts.
                    int[] batchResult = update.executeBatch();
                    for (int e = batchResult.length, i = 0; i < e; ++i) {
                        if (batchResult[i] == 1) {
                            continue;
                        }
                        assert batchResult[i] == 0 : batchResult[i];

                        // The UPDATE found no row, so insert it instead.

                        final SQLException x;
                        try {
                            insert(pendingCommits, updateVals.get(i));
                            --updateCnt;
                            ++insertCnt;
                            continue;
                        } catch (SQLException e2) {
                            x = e2;
                        }
                        // A constraint violation on that insert means the row exists now, so it is
                        // only logged. Any other error propagates, and the finally rolls back and
                        // requeues the whole drained list.
                        if (!meh.database.type.isConstraintViolation(x)) {
                            throw x;
                        }

                        logger.warn("UPDATE and then INSERT failed.", x);
                    }
                }
                // Commits before commitList is cleared. If commit throws, the entries are still
                // listed, so the finally rolls them back and requeues them.
                commit();
                if (logger.isDebugEnabled()) {
                    logger.debug(sz + " records, "
                            + duplicateCnt + " duplicates, "
                            + updateCnt + " updates, "
                            + insertCnt + " inserts, "
                            + deleteCnt + " deletes");
                }
                commitList.clear();
                // For example, a busyThreshold of 1000 with 1200 drained entries returns true.
                return sz >= pendingCommits.config.busyThreshold;
            } finally {
                // Entries remain only when an exception left the try before commitList.clear().
                // They are rolled back and put ahead of anything queued since.
                if (commitList.size() > 0) {
                    logger.info("An error occurred executing pended updates. The updates have been returned to the pending list. ");
                    try {
                        connection.rollback();
                    } catch (SQLException e) {
                        logger.debug(stringValue + "ROLLBACK failed " + e);
                    }
                    pendingCommits.list.addToFront(commitList.getInternalArray(), 0, commitList.size());
                    commitList.clear();
                }
                // Always reset, so the next drain starts with no remembered cache values or update
                // mappings.
                dedup.clear();
                if (updateVals != null) {
                    updateVals.clear();
                }
            }
        }
    }

    /**
     * Inserts a pended update whose UPDATE found no existing row.
     *
     * @param pv the pended value to insert.
     */
    private void insert(AsyncUpdates pendingCommits, PersistValue pv)
            throws SQLException {
        // Uses the same parameter layout as the batched insert in commitPending: version,
        // timestamp, storage columns from 3, then the key's WHERE parameters.
        CacheValue cv = pv.value;
        String version;
        byte[] payload;
        synchronized (cv) {
            version = cv.contentVersion;
            payload = cv.payload;
        }
        // The payload may have become empty since the UPDATE was batched; an empty payload is a
        // delete, so nothing is inserted.
        if (payload.length == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("deleted update doesn't need inserting because its deleted");
            }
            return;
        }
        PreparedStatement ps = getInsertStatement(pendingCommits.tbl.index);
        ps.setString(1, version);
        ps.setTimestamp(2, getTimestamp());
        int param = pendingCommits.tbl.storage.setParameters(ps, 3, payload, meh.database.compressEnabled);
        pv.key.setWhereParameters(ps, param, pendingCommits.stxt);
        if (logger.isTraceEnabled()) {
            logger.trace(toString() + pv.key);
        }
        // Runs at once rather than batched; commitPending's later commit makes it durable together
        // with the batches.
        ps.execute();
    }

    private void closeConnection() {
        try {
            // Failures are only traced, since the connection is discarded either way.
            if (!connection.isClosed()) {
                connection.close();
                if (logger.isDebugEnabled()) {
                    logger.debug(this + "closed");
                }
            }
        } catch (SQLException e) { // OK to ignore - the connection is being discarded
            if (logger.isTraceEnabled()) {
                logger.trace(this + "close failed. " + e.toString().trim());
            }
        }
    }

    private boolean isValid() {
        try {
            // Waits up to 1 second; an SQLException is treated as not valid.
            return connection.isValid(1);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    protected void invalidate() {
        // Releases every lock first. For DB2 only, open work is rolled back when the connection
        // still responds; the connection is then closed for every database type.
        super.invalidate();

        unlock();

        if (meh.database.type == DatabaseType.DB2) {
            if (isValid()) {
                rollback();
            }
        }
        closeConnection();
    }

    private void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(this + "ResultSet.close() failed " + e);
                }
            }
        }
    }

    // Run by every statement getter before reuse, so no parameter, warning or batch entry from a
    // previous use is left behind.
    static void clear(PreparedStatement ps)
            throws SQLException {
        ps.clearParameters();
        ps.clearWarnings();
        ps.clearBatch();
    }

    SQLMEHConnection(SQLMEH meh, String name)
            throws MEHConnectException {
        super(meh);
        this.meh = meh;
        // For example, the name "c1" gives "[c1] ".
        stringValue = "[" + name + "] ";

        MEHTable[] tables = meh.database.tables;
        int tableCnt = tables.length;
        selects = new PreparedStatement[tableCnt][];
        copyPreparedStmts = new PreparedStatement[tableCnt];
        int max = 0;
        for (int t = 0; t < tableCnt; ++t) {
            int lmt = tables[t].segmentLimit;
            max = Math.max(max, lmt);
            // One slot per row count from 0 to segmentLimit, so the count indexes directly; for
            // example, segmentLimit 4 gives indices 0 to 4.
            selects[t] = new PreparedStatement[lmt + 1];
        }
        updates = new PreparedStatement[tableCnt];
        deletes = new PreparedStatement[tableCnt];
        inserts = new PreparedStatement[tableCnt];

        // commitPending's buffers are sized by maximumAsyncUpdateFlushThreshold; with 0 they are
        // left null.
        if (meh.maximumAsyncUpdateFlushThreshold == 0) {
            commitList = null;
            dedup = null;
        } else {
            commitList = new FastList<>(new PersistValue[meh.maximumAsyncUpdateFlushThreshold]);

            // identity-based so that the same cache value object is only applied once.

            dedup = Collections.newSetFromMap(new IdentityHashMap<>(meh.maximumAsyncUpdateFlushThreshold));
        }
        // Runs last because clearStatements fills the arrays created above. A failure to connect
        // makes construction throw MEHConnectException.
        reconnect();
    }

    @Override
    public String toString() {
        return stringValue;
    }

    /**
     * Fetch a transaction's segments from the MEH.
     * <p>Only fetches those segments that still need fetching.
     */
    @Override
    protected void fetchFromStore(ServerTransaction txn) {
        // Loops until the fetch succeeds. A constraint violation leads to a commit and then a
        // retry. Any other SQLException leads to a reconnect and then a retry. txn.meh is set
        // again on each attempt and cleared on each failure.
        MEHSegment[][] segs = txn.getMEHSegments();
        while (true) {
            try {
                txn.meh = this;
                if (!needsFetch(txn)) {
                    return;
                }
                // The stored procedure path handles fetching entirely; otherwise each table is
                // selected by table position, and then stubs are inserted for rows still missing.
                if (meh.selectProc != null) {
                    meh.selectProc.fetchFromStore(txn, this);
                } else {
                    int te = segs.length;
                    for (int t = 0; t < te; ++t) {
                        fetchFromStore(txn, segs[t], t);
                    }
                    insertSegmentStubs(txn, segs);
                }
                return;
            } catch (RuntimeException | Error e) {
                txn.meh = null;
                throw e;
            } catch (SQLException e) {
                txn.meh = null;
                // The loop commits what this connection has done and tries again; needsFetch then
                // sees only segments still NEEDED.
                if (meh.database.type.isConstraintViolation(e)) {
                    if (logger.isInfoEnabled()) {
                        logger.info(this + "constraint error (key contention): " + e);
                    }
                    try {
                        commit();
                    } catch (SQLException commitEx) {
                        logger.warn(this + "(constraint violation) commit failed", commitEx);
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info(this + "fetch failed (reconnecting). " + e.toString().trim(), e);
                    }
                    try {
                        // If reconnecting fails, the MEH has already been disabled by reconnect,
                        // and the caller gets MEHException("No MEH").
                        reconnect();
                    } catch (MEHConnectException ex) {
                        throw new MEHException("No MEH");
                    }
                }
            }
        }
    }

    // Handles one table's segments as up to two batches, one UPDATE and one DELETE; async-enabled
    // segments are skipped. An UPDATE that matches no row is not turned into an insert on this
    // path.
    private void storeSqlBatch(ServerTransaction txn, MEHSegment[] segs)
            throws SQLException {
        if (segs.length == 0) {
            return;
        }
        int tbl = segs[0].table.index;
        PreparedStatement updatePs = null;
        PreparedStatement deletePs = null;
        int deleteCnt = 0;
        int updateCnt = 0;

        for (MEHSegment seg : segs) {
            if (meh.isAsyncUpdateEnabled(seg)) {
                continue;
            }
            PersistInd.Op op = seg.getPersistInd(txn).op;
            switch (op) {
                case NONE:
                    break;
                case DELETE:
                    // Called only to set timestamp, so updateStore commits a transaction whose
                    // only writes are deletes.
                    getTimestamp();
                    ++deleteCnt;
                    if (deletePs == null) {
                        deletePs = getDeleteStatement(tbl);
                    }
                    seg.setWhereParameters(deletePs, 1, txn);
                    deletePs.addBatch();
                    break;
                case UPDATE:
                    ++updateCnt;
                    if (updatePs == null) {
                        updatePs = getUpdateStatement(tbl);
                    }
                    seg.store(updatePs, txn, getTimestamp());
                    updatePs.addBatch();
                    break;
            }
        }
        if (updatePs != null) {
            // Stats are kept per table and per batch size; for example, three updates record under
            // updateBatchStats[tbl][3].
            ElapsedTimeStats stat = meh.updateBatchStats[tbl][updateCnt];
            try {
                long t = stat.nanoTime();
                int[] updateReturnVals = updatePs.executeBatch();
                for (int urv : updateReturnVals) {
                    // A single EXECUTE_FAILED entry fails the whole batch. Each chained warning is
                    // logged, and the first warning is passed to the MEHException.
                    if (urv == Statement.EXECUTE_FAILED) {
                        SQLWarning warning = updatePs.getWarnings();
                        SQLWarning next = warning;
                        while (next != null) {
                            String msg = next.getMessage();
                            msg = msg == null ? null : msg.trim();
                            logger.error(stringValue + msg);
                            next = next.getNextWarning();
                        }
                        throw new MEHException("executeBatch() failed. " + Arrays.toString(updateReturnVals), warning);
                    }
                }
                stat.addElapsedTime(t);
            } catch (SQLException | MEHException e) {
                stat.error(e);
                throw e;
            }
        }
        if (deletePs != null) {
            ElapsedTimeStats stat = meh.deleteBatchStats[tbl][deleteCnt];
            try {
                long t = stat.nanoTime();
                int[] deleteReturnVals = deletePs.executeBatch();
                for (int urv : deleteReturnVals) {
                    if (urv == Statement.EXECUTE_FAILED) {
                        SQLWarning warning = deletePs.getWarnings();
                        SQLWarning next = warning;
                        while (next != null) {
                            String msg = next.getMessage();
                            msg = msg == null ? null : msg.trim();
                            logger.error(stringValue + msg);
                            next = next.getNextWarning();
                        }
                        throw new MEHException("executeBatch() delete failed."
                                + " " + Arrays.toString(deleteReturnVals), warning);
                    }
                }
                stat.addElapsedTime(t);
            } catch (SQLException | MEHException e) {
                stat.error(e);
                throw e;
            }
        }
    }

    // Writes one segment. DELETE runs unconditionally. Otherwise an UPDATE is tried only for
    // FETCHED or CACHED segments, and anything not updated is inserted.
    private void store(ServerTransaction txn, MEHSegment seg)
            throws SQLException {
        if (meh.isAsyncUpdateEnabled(seg)) {
            return;
        }
        // A segment whose key was cleared after the fetch is skipped, so no row is written with an
        // empty key.
        if (!seg.hasKeyValue(txn)) {
            logger.warn(seg.mehKeyField + " cleared between fetch and store!");
            return;
        }
        PersistInd.Op op = seg.getPersistInd(txn).op;
        int tbl = seg.table.index;
        ElapsedTimeStats stat = null;
        try {
            if (op == PersistInd.Op.DELETE) {
                stat = meh.deleteStats[tbl][seg.index];
                getTimestamp();
                long t = stat.nanoTime();
                PreparedStatement ps = getDeleteStatement(tbl);
                seg.setWhereParameters(ps, 1, txn);
                int cnt = ps.executeUpdate();
                if (cnt == 0 && logger.isDebugEnabled()) {
                    logger.debug(this + " " + seg + " Record doesn't exist.");
                }
                stat.addElapsedTime(t);
                return;
            }
            // Runs after the DELETE path, so deletes do not need a content version, but updates
            // and inserts do.
            if (!seg.hasContentVersion(txn)) {
                return;
            }

            if (op == PersistInd.Op.UPDATE) {

                /*
                 * An UPDATE is only attempted if the segment was FETCHED or CACHED.
                 * Otherwise we fall through and insert instead of updating.
                 */

                if (fetchState[tbl][seg.index] == SegmentFetchState.FETCHED
                        || fetchState[tbl][seg.index] == SegmentFetchState.CACHED) {

                    stat = meh.updateStats[tbl][seg.index];
                    long t = stat.nanoTime();
                    PreparedStatement ps = getUpdateStatement(tbl);
                    seg.store(ps, txn, getTimestamp());
                    int cnt = ps.executeUpdate();
                    stat.addElapsedTime(t);
                    if (cnt == 1) {
                        return;
                    }
                    // A count of 0 means no row matched; control falls through to the INSERT
                    // below.
                    assert cnt == 0 : cnt;
                    if (logger.isDebugEnabled()) {
                        logger.debug(this + " " + seg + " Record doesn't exist. Inserting instead.");
                    }
                }
            }
            stat = meh.insertStats[tbl][seg.index];
            long t = stat.nanoTime();
            PreparedStatement ps = getInsertStatement(tbl);
            seg.store(ps, txn, getTimestamp());
            try {
                int cnt = ps.executeUpdate();
                stat.addElapsedTime(t);
                assert cnt == 1 : cnt;
            } catch (SQLException e) {
                if (!meh.database.type.isConstraintViolation(e)) {
                    throw e;
                }
                stat.error(e);
                if (logger.isDebugEnabled()) {
                    logger.debug(this + "Insert failed. "
                            + "The record already exists. "
                            + "Ignoring. " + e);
                }
            }
        } catch (SQLException | RuntimeException e) {
            // stat is whichever timer was chosen before the failure; it stays null if the failure
            // came earlier.
            if (stat != null) {
                stat.error(e);
            }
            throw e;
        }
    }

    /*
     * Insert/Updates ALL segments for the transaction.
     */
    @Override
    protected void updateStore(ServerTransaction txn) {
        // A new timestamp is created only if this call writes something.
        timestamp = null;
        try {
            // Runs first so async-enabled segments are queued and unlocked before the synchronous
            // writes.
            storePendable(txn);

            if (meh.updateProc != null) {
                // The procedure path returns here, so neither the commit nor the rollback below
                // runs for it.
                meh.updateProc.update(txn, this);
                return;
            }

            MEHSegment[][] segs = txn.getMEHSegments();

            // Tables and segments are applied in reverse order.

            for (int t = segs.length - 1; t >= 0; --t) {
                // The batch path unlocks every segment of the table after its batches run. The
                // one-at-a-time path unlocks each segment after store, including segments that
                // needed no persistence.
                if (meh.getConfig().batchEnabled) {
                    storeSqlBatch(txn, segs[t]);
                    for (MEHSegment seg : segs[t]) {
                        unlock(seg);
                    }
                } else {
                    MEHSegment[] tsegs = segs[t];
                    for (int s = tsegs.length - 1; s >= 0; --s) {
                        MEHSegment seg = tsegs[s];
                        if (seg.persistRequired(txn)) {
                            store(txn, seg);
                        }
                        unlock(seg);
                    }
                }
            }
            // A timestamp is only created when something was written.
            if (timestamp != null || meh.insertStubRows) {
                commit();
            } else {
                rollback();
            }
        } catch (SQLException e) {
            // Any SQL failure shuts this connection down and is rethrown as MEHException.
            shutdown();
            throw new MEHException("store failed", e);
        }
    }

    private void insertSegmentStubsBatch(ServerTransaction txn, MEHSegment[] segs, PreparedStatement ps)
            throws SQLException {
        // Segments move to FETCHED only after the whole batch succeeds. When it throws, they stay
        // NEEDED for the one-at-a-time retry.
        SegmentFetchState[] tblfs = fetchState[segs[0].table.index];
        for (MEHSegment seg : segs) {
            if (tblfs[seg.index] == SegmentFetchState.NEEDED) {
                insertSegmentStub(txn, seg);
                seg.setParameters(ps, getTimestamp(), txn);
                ps.addBatch();
            }
        }
        ps.executeBatch();

        // note: we don't know which records failed to insert
        // due to duplicate key. The caller rolls back on exception.

        for (MEHSegment seg : segs) {
            if (tblfs[seg.index] == SegmentFetchState.NEEDED) {
                tblfs[seg.index] = SegmentFetchState.FETCHED;
            }
        }
    }

    private void insertSegmentStub(ServerTransaction txn, MEHSegment seg) {
        // Gives the transaction an initialised stub segment. The lookup key field is filled from
        // the held lock's key, or from the segment's key field when no lock is held.
        seg.addSegmentIfAbsent(txn);
        seg.initStubSegment(txn);

        SegmentLocks.Key k = getKey(seg);
        String key = k == null ? seg.getKeyFieldValue(txn) : k.key;
        seg.lookupKeyField.encodeText(txn, key);
    }

    private void insertSegmentStub(ServerTransaction txn, MEHSegment seg, PreparedStatement ps)
            throws SQLException {
        insertSegmentStub(txn, seg);
        seg.setParameters(ps, getTimestamp(), txn);
        int rowCnt = ps.executeUpdate();
        // A stub insert must add exactly one row.
        assert rowCnt == 1 : rowCnt;
    }

    // Each success is marked FETCHED at once, so when a later segment throws, the earlier ones
    // stay FETCHED.
    private void insertSegmentStubsOneAtATime(ServerTransaction txn, MEHSegment[] segs, PreparedStatement ps)
            throws SQLException {
        int tbl = segs[0].table.index;
        SegmentFetchState[] tblfs = fetchState[tbl];
        for (MEHSegment seg : segs) {
            int s = seg.index;
            if (tblfs[s] == SegmentFetchState.NEEDED) {
                ElapsedTimeStats stats = meh.insertStats[tbl][s];
                long t = stats.nanoTime();
                try {
                    insertSegmentStub(txn, seg, ps);
                    tblfs[seg.index] = SegmentFetchState.FETCHED;
                    stats.addElapsedTime(t);
                } catch (SQLException e) {
                    stats.error(e);
                    throw e;
                }
            }
        }
    }


    private void insertSegmentStubs(ServerTransaction txn, MEHSegment[] segs)
            throws SQLException {
        if (segs.length == 0) {
            return;
        }
        int tbl = segs[0].table.index;

        // Tables whose type does not support insert get no stub rows; their missing segments stay
        // NEEDED.
        if (!meh.database.tables[tbl].type.supportsInsert) {

            // Table that doesn't support insert: on fetch miss no stub is inserted.

            return;
        }
        int neededCnt = 0;
        SegmentFetchState[] tblfs = fetchState[tbl];
        for (MEHSegment seg : segs) {
            if (tblfs[seg.index] == SegmentFetchState.NEEDED) {
                ++neededCnt;
            }
        }
        if (neededCnt == 0) {
            return;
        }
        PreparedStatement ps = getInsertStatement(tbl);
        if (meh.getConfig().batchEnabled) {
            // Stats are indexed by the number of stubs; for example, two NEEDED segments record
            // under insertBatchStats[tbl][2].
            ElapsedTimeStats stats = meh.insertBatchStats[tbl][neededCnt];
            try {
                long t = stats.nanoTime();
                insertSegmentStubsBatch(txn, segs, ps);
                stats.addElapsedTime(t);
                return;
            } catch (SQLException e) {
                stats.error(e);
                // The failed batch is rolled back, which also releases locks. A constraint
                // violation is logged at DEBUG, anything else at WARN, and then the stubs are
                // retried one at a time below.
                rollback();
                Level logLvl = meh.database.type.isConstraintViolation(e) ? Level.DEBUG : Level.WARN;
                if (logger.isEnabledFor(logLvl)) {
                    logger.log(logLvl, this + "batch insert failed", e);
                }
            }
        }
        insertSegmentStubsOneAtATime(txn, segs, ps);
    }

    /**
     * Inserts a "blank" row for any that do not exist.
     */
    private void insertSegmentStubs(ServerTransaction txn, MEHSegment[][] segs)
            throws SQLException {
        for (MEHSegment[] tsegs : segs) {
            insertSegmentStubs(txn, tsegs);
        }
    }

    // Timed under commitStats. A failure is recorded and rethrown, so callers decide between
    // rollback, requeue and shutdown.
    public void commit()
            throws SQLException {
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + "COMMIT");
        }
        try {
            long t = meh.commitStats.nanoTime();
            connection.commit();
            meh.commitStats.addElapsedTime(t);
        } catch (SQLException e) {
            meh.commitStats.error(e);
            throw e;
        }
    }

    @Override
    public void rollback() {
        // Locks are released before the rollback is tried, so they are freed even if it fails. A
        // failed rollback shuts the connection down instead of throwing.
        unlock();
        try {
            long t = meh.rollbackStats.nanoTime();
            connection.rollback();
            if (logger.isTraceEnabled()) {
                logger.trace(stringValue + "ROLLBACK");
            }
            meh.rollbackStats.addElapsedTime(t);
        } catch (SQLException e) {
            meh.rollbackStats.error(e);
            logger.debug(stringValue + "ROLLBACK failed " + e);
            shutdown();
        }
    }

    // Package-visible accessors over the inherited fetch state and the segments indexed by table
    // type.
    void setFetched(int t, int s) {
        fetchState[t][s] = SegmentFetchState.FETCHED;
    }

    MEHSegment getMehSegment(MEHTable.Type type, int s) {
        return mehSegmentByType[type.ordinal()][s];
    }

    boolean hasFetchState(int t, int s) {
        return fetchState[t][s] != SegmentFetchState.NONE;
    }

    // Binds the WHERE parameters of each NEEDED segment in segment order into a SELECT prepared
    // for exactly that count. Each row returned is decoded into its segment and marked FETCHED.
    private boolean fetchFromStore(ServerTransaction txn, MEHSegment[] segs, int t)
            throws SQLException {

        if (segs.length == 0) {
            return true;
        }
        SegmentFetchState[] fstate = fetchState[t];
        int fetchCnt = 0;
        for (MEHSegment seg : segs) {
            if (fstate[seg.index] == SegmentFetchState.NEEDED) {
                ++fetchCnt;
            }
        }
        if (fetchCnt == 0) {
            return true;
        }
        ElapsedTimeStats stats = meh.selectStats[t][fetchCnt];
        long time = stats.nanoTime();
        try {
            PreparedStatement ps = getSelectStatement(t, fetchCnt);
            int param = 1;
            for (MEHSegment seg : segs) {
                if (fstate[seg.index] == SegmentFetchState.NEEDED) {
                    param = seg.setWhereParameters(ps, param, txn);
                }
            }
            boolean hasResultSet = ps.execute();
            assert hasResultSet : "execute() of a SELECT returned false!?";
            ResultSet rs = ps.getResultSet();


            // The table type's ordinal picks which row of mehSegmentByType the returned segment
            // indexes refer to.
            int typeOrd = txn.ose.meh.database.tables[t].type.ordinal();
            int rowCnt = 0;
            while (rs.next()) {
                ++rowCnt;
                // Column 1 holds the segment index within the table; it selects both the segment
                // and its fetch-state slot.
                int s = rs.getInt(1);
                MEHSegment seg = mehSegmentByType[typeOrd][s];
                seg.table.type.fetch(txn, seg, rs, seg.table.storage);
                fstate[s] = SegmentFetchState.FETCHED;
            }
            if (logger.isTraceEnabled()) {
                logger.trace(stringValue + rowCnt + "/" + fetchCnt + " fetched");
            }
            close(rs);
            stats.addElapsedTime(time);
            // For example, three NEEDED segments with two rows returned gives false, and the third
            // segment stays NEEDED for insertSegmentStubs.
            return rowCnt == fetchCnt;
        } catch (SQLException e) {
            stats.error(e);
            throw e;
        }
    }

    private PreparedStatement prepareStatement(String sql)
            throws SQLException {
        PreparedStatement rv = connection.prepareStatement(sql);
        if (logger.isDebugEnabled()) {
            logger.debug(stringValue + "created PreparedStatement " + sql);
        }
        return rv;
    }

    /**
     * Returns a select statement for the given table for <i>rowCnt</i> rows.
     *
     * @param tbl    the ordinal of the table
     * @param rowCnt the row cardinality
     * @return a prepared statement for the given parameters.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public PreparedStatement getSelectStatement(int tbl, int rowCnt)
            throws SQLException {
        // The cache key includes rowCnt, since the SQL text depends on how many segments are
        // selected at once.
        PreparedStatement ps = selects[tbl][rowCnt];
        if (ps == null) {
            String sql = meh.getSelectSQL(tbl, rowCnt);
            ps = selects[tbl][rowCnt] = prepareStatement(sql);
        } else {
            clear(ps);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + meh.getSelectSQL(tbl, rowCnt));
        }
        return ps;
    }

    /**
     * Returns an update statement for the given table.
     *
     * @param tbl the ordinal of the table
     * @return a prepared statement for the given parameters.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public PreparedStatement getUpdateStatement(int tbl)
            throws SQLException {
        // Like the other getters, it prepares the table's SQL on the current connection the first
        // time and clears the cached statement on later calls.
        PreparedStatement ps = updates[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].updateSQL;
            ps = updates[tbl] = prepareStatement(sql);
        } else {
            clear(ps);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + meh.database.tables[tbl].updateSQL);
        }
        return ps;
    }

    /**
     * Returns a delete statement for the given table.
     *
     * @param tbl the ordinal of the table
     * @return a prepared statement for the given parameters.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public PreparedStatement getDeleteStatement(int tbl)
            throws SQLException {
        // Used with WHERE parameters from position 1, both by commitPending and storeSqlBatch for
        // segment keys and by dnxPurge through setWhereClause.
        PreparedStatement ps = deletes[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].deleteSQL;
            ps = deletes[tbl] = prepareStatement(sql);
        } else {
            clear(ps);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + meh.database.tables[tbl].deleteSQL);
        }
        return ps;
    }

    /**
     * Returns a copy statement for the given table.
     * <p> The first parameters are the segment id, new key, multi-org and hash,
     * followed by the WHERE clause of the source row.
     *
     * @param tbl the ordinal of the table
     * @return a prepared statement for the given parameters.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public PreparedStatement getCopyStatement(int tbl)
            throws SQLException {
        // Only dnxCopy uses this statement; it binds the four target values and then
        // setWhereClause for the source row.
        PreparedStatement ps = copyPreparedStmts[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].copySQL;
            ps = copyPreparedStmts[tbl] = prepareStatement(sql);
        } else {
            clear(ps);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + meh.database.tables[tbl].copySQL);
        }
        return ps;
    }

    /**
     * Returns an insert statement for the given table.
     *
     * @param tbl the ordinal of the table
     * @return a prepared statement for the given parameters.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public PreparedStatement getInsertStatement(int tbl)
            throws SQLException {
        // Shared by stub inserts, synchronous inserts, async inserts and dnxInit; each of them
        // binds the version at 1 and the timestamp at 2.
        PreparedStatement ps = inserts[tbl];
        if (ps == null) {
            String sql = meh.database.tables[tbl].insertSQL;
            ps = inserts[tbl] = prepareStatement(sql);
        } else {
            clear(ps);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringValue + meh.database.tables[tbl].insertSQL);
        }
        return ps;
    }

    /**
     * Returns the connection associated with this instance of the class.
     *
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    @Override
    public SmhReasonCode dnxMove(
            ServerTransaction txn,
            MEHTable tbl,
            String segmentId,
            Field srcField,
            Field tgtField,
            DNXAction.Overwrite overwrite) {

        // The source is purged only after a successful copy. A purge result of NONE or
        // DNX_NO_EXISTING_ROW is ignored; any other purge code is returned in place of the copy's
        // result.
        SmhReasonCode rv = dnxCopy(txn, tbl, segmentId, srcField, tgtField, overwrite);
        if (rv == SmhReasonCode.NONE) { // copy succeeded. don't try hard to purge.
            SmhReasonCode rc = dnxPurge(txn, tbl, segmentId, srcField);
            if (rc != SmhReasonCode.NONE && rc != SmhReasonCode.DNX_NO_EXISTING_ROW) {
                return rc;
            }
        }
        return rv;
    }

    /**
     * Initializes the KEY to empty.
     */
    @Override
    public SmhReasonCode dnxInit(
            ServerTransaction txn,
            MEHTable tbl,
            String segmentId,
            Field keyField,
            DNXAction.Overwrite overwrite) {

        // With ASSUME_PRESENT, any existing row is purged first and the purge result is ignored.
        if (overwrite == DNXAction.Overwrite.ASSUME_PRESENT) {
            dnxPurge(txn, tbl, segmentId, keyField);
        }
        try {

            // create ps
            PreparedStatement ps = getInsertStatement(tbl.index);
            // Uses a fresh timestamp rather than getTimestamp, because this row is written outside
            // a unit of work.
            ps.setString(1, tbl.type == MEHTable.Type.Z ? zInsertVersion : vInsertVersion);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            String src = getPaddedKey(keyField, txn, tbl);
            // For an empty key the INSERT is never executed; the caller gets DNX_INVALID_FROM_KEY.
            if (src.isEmpty()) {
                throw new DnxException(keyField.name + " has no value", SmhReasonCode.DNX_INVALID_FROM_KEY);
            }
            // Stores an empty payload from parameter 3, so the row exists with no content.
            int p = tbl.storage.setParameters(ps, 3, Bytes.EMPTY_ARRAY, tbl.isCompressed());
            setWhereClause(ps, p, segmentId, src, txn.getTenantMultiOrg().id, tbl.computeHashColumnValue(src));
            try {
                int rowCnt = ps.executeUpdate();
                assert rowCnt == 1 : rowCnt;
                return SmhReasonCode.NONE;
            } catch (SQLException e) {
                if (txn.ose.meh.database.type.isConstraintViolation(e)) {
                    // Retries once with OFF, which returns DNX_EXISTING_ROW on a second conflict
                    // instead of recursing again.
                    if (overwrite == DNXAction.Overwrite.ASSUME_NOT_PRESENT) {

                        // The row exists after all: purge it and retry once.

                        dnxPurge(txn, tbl, segmentId, keyField);
                        return dnxInit(txn, tbl, segmentId, keyField, DNXAction.Overwrite.OFF);
                    }
                    return SmhReasonCode.DNX_EXISTING_ROW;
                }
                throw e;
            }
        } catch (SQLException e) {
            // Non-constraint SQL failures go through handle, which either restarts the transaction
            // or reports "UNDB".
            throw handle(txn, e);
        }
    }

    /**
     * Purges a key from table tbl, segment segmentId.
     *
     * @param txn       Used for user context and stats tracking
     * @param tbl       which table stores the segment
     * @param segmentId the segment id
     * @param keyField  the field holding the key to purge.
     * @return SmhReasonCode
     */
    @Override
    public SmhReasonCode dnxPurge(
            ServerTransaction txn,
            MEHTable tbl,
            String segmentId,
            Field keyField) {

        // An empty key throws before any statement is prepared.
        String src = getPaddedKey(keyField, txn, tbl);
        if (src.isEmpty()) {
            throw new DnxException(keyField.name + " has no value", SmhReasonCode.DNX_INVALID_FROM_KEY);
        }
        try {
            PreparedStatement ps = getDeleteStatement(tbl.index);
            setWhereClause(ps, 1, segmentId, src, txn.getTenantMultiOrg().id, tbl.computeHashColumnValue(src));
            int rowCnt = ps.executeUpdate();
            // A count of 0 rows yields DNX_NO_EXISTING_ROW, which callers such as dnxMove and
            // dnxCopy treat as success.
            return rowCnt == 0 ? SmhReasonCode.DNX_NO_EXISTING_ROW : SmhReasonCode.NONE;
        } catch (SQLException e) {
            throw handle(txn, e);
        }
    }

    /**
     * Copies one segment to another.
     *
     * @param txn Used for user context and stats tracking only
     * @return SmhReasonCode
     */
    @Override
    public SmhReasonCode dnxCopy(
            ServerTransaction txn,
            MEHTable tbl,
            String segmentId,
            Field srcField,
            Field tgtField,
            DNXAction.Overwrite overwrite) {

        // Both keys must have a value; the source is checked first, so two empty keys report
        // DNX_INVALID_FROM_KEY.
        String src = getPaddedKey(srcField, txn, tbl);
        if (src.isEmpty()) {
            throw new DnxException(srcField.name + " has no value", SmhReasonCode.DNX_INVALID_FROM_KEY);
        }
        String tgt = getPaddedKey(tgtField, txn, tbl);
        if (tgt.isEmpty()) {
            throw new DnxException(tgtField.name + " has no value", SmhReasonCode.DNX_INVALID_TO_KEY);
        }
        // ASSUME_PRESENT clears the target row first. Only purge codes other than NONE and
        // DNX_NO_EXISTING_ROW stop the copy.
        if (overwrite == DNXAction.Overwrite.ASSUME_PRESENT) {
            SmhReasonCode rv = dnxPurge(txn, tbl, segmentId, tgtField);
            if (rv != SmhReasonCode.NONE && rv != SmhReasonCode.DNX_NO_EXISTING_ROW) {
                return rv;
            }
        }
        int tenantMOId = txn.getTenantMultiOrg().id;
        try {
            PreparedStatement ps = getCopyStatement(tbl.index);
            int p = 1;
            // Parameters 1 to 4 give the new row its segment id, target key, tenant multi-org id
            // and target hash; parameters 5 to 8 select the source row.
            ps.setString(p++, segmentId);
            ps.setString(p++, tgt);
            ps.setInt(p++, tenantMOId);
            ps.setInt(p++, tbl.computeHashColumnValue(tgt));

            setWhereClause(ps, p, segmentId, src, tenantMOId, tbl.computeHashColumnValue(src));
            try {
                int rowCnt = ps.executeUpdate();
                // A count of 0 rows means the source row was not found.
                return rowCnt == 0 ? SmhReasonCode.DNX_NO_EXISTING_ROW : SmhReasonCode.NONE;
            } catch (SQLException e) {
                if (txn.ose.meh.database.type.isConstraintViolation(e)) {
                    // Any overwrite mode other than OFF or ASSUME_PRESENT retries as
                    // ASSUME_PRESENT, which purges the target first.
                    if (overwrite != DNXAction.Overwrite.OFF && overwrite != DNXAction.Overwrite.ASSUME_PRESENT) {
                        return dnxCopy(txn, tbl, segmentId, srcField, tgtField, DNXAction.Overwrite.ASSUME_PRESENT);
                    }
                    return SmhReasonCode.DNX_EXISTING_ROW;
                }
                throw e;
            }
        } catch (SQLException e) {
            throw handle(txn, e);
        }
    }

    // The field's trimmed text is decoded into sb. An empty result returns "" and callers treat
    // that as a missing key; otherwise the text is padded to the table's key column length by
    // Utils.padUTF8.
    private String getPaddedKey(Field f, Transaction txn, MEHTable tbl) {
        sb.setLength(0);
        f.decodeTrim(txn, sb);
        if (sb.length() == 0) {
            return "";
        }
        Utils.padUTF8(sb, tbl.keyColumnLength);
        return sb.toString();
    }

    // Binds four parameters starting at param: entity id, key, multi-org id, hash. The statement's
    // placeholders must follow that order.
    private void setWhereClause(
            PreparedStatement ps,
            int param,
            String entityId,
            String key,
            int multiOrg,
            int hash)
            throws SQLException {
        if (logger.isTraceEnabled()) {
            logger.trace("WHERE '"
                    + entityId + "', '"
                    + key + "', "
                    + multiOrg + ", "
                    + hash);
        }
        int p = param;
        ps.setString(p++, entityId);
        ps.setString(p++, key);
        ps.setInt(p++, multiOrg);
        ps.setInt(p++, hash);
    }

    /**
     * Handle an unexpected Exception.
     */
    RuntimeException handle(ServerTransaction txn, SQLException e) {
        // A recoverable error shuts the connection down. When the connection is shut down, either
        // now or earlier, the transaction's MEH is released and cleared, and StartOverException is
        // returned.
        if (SqlDatabase.isRecoverable(e)) {
            shutdown();
        }
        if (isShutdown()) {
            txn.meh.release();
            txn.meh = null;
            return new ServerTransaction.StartOverException();
        }
        // Any other error is logged and returned as a DnxException with code "UNDB"; callers throw
        // what this method returns.
        logger.error("unexpected error", e);
        return new DnxException(e, "UNDB");
    }
}
