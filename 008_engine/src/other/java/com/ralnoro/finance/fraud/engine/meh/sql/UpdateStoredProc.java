/*
 * Sends all of a transaction's pending segment writes to the database in one stored-procedure
 * call, then records how long each phase of that call took. The constructor builds the CALL text
 * and the object and collection type names from the schema. It then probes the procedure once with
 * a null array; if that fails, the SQLException becomes a ConfigurationException. Each update()
 * call uses a fresh Update, which builds one Struct per segment needing a synchronous write and
 * passes them as a single array. It reads three timing outputs from the call and feeds the five
 * statistics arrays that accept() hands to visitors.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStatsArray;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.SegmentLocks;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Bytes;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class UpdateStoredProc implements Stat.Visitable {

    static final Logger logger = Logger.getLogger(UpdateStoredProc.class);

    /**
     * Used directly only by test(), which prepares its own call from it; the write path gets its
     * statement from the connection.
     */
    final String updateStatement;
    final String updateObjectTypeName;
    final String updateCollectionTypeName;

    /**
     * All five arrays are sized by the total segment limit, and each sample is added under the
     * number of Structs sent in one call.
     */
    final ElapsedTimeStatsArray updateVStats;
    final ElapsedTimeStatsArray updateZStats;
    final ElapsedTimeStatsArray commitStats;
    final ElapsedTimeStatsArray storedProcStats;
    final ElapsedTimeStatsArray overheadStats;

    /**
     * Requires a working connection: the probe runs here, so a missing procedure or type stops
     * construction.
     */
    protected UpdateStoredProc(SQLMEH meh) throws MEHConnectException, TimeoutException {
        String schema = meh.database.schema;
        int lmt = meh.database.getTotalSegmentLimit();
        updateVStats = new ElapsedTimeStatsArray(schema + ".Store.signature_update.%d.V Update", lmt);
        updateZStats = new ElapsedTimeStatsArray(schema + ".Store.signature_update.%d.Z Update", lmt);
        commitStats = new ElapsedTimeStatsArray(schema + ".Store.%d.signature_update Commit", lmt);
        storedProcStats = new ElapsedTimeStatsArray(schema + ".Store.%d.signature_update Total", lmt);
        overheadStats = new ElapsedTimeStatsArray(schema + ".Store.%d Network/Overhead", lmt);

        // The Oracle procedures sit in a segment_select package. With schema FRAUD this gives "{
        // CALL FRAUD.segment_select.signature_update(?,?,?,?) }" on Oracle and "{ CALL
        // FRAUD.signature_update(?,?,?,?) }" otherwise. Placeholder 1 is the input array and
        // placeholders 2 to 4 are BIGINT outputs.
        boolean oracle = meh.database.type == DatabaseType.ORACLE;
        String pkg = oracle ? ".segment_select" : ""; // the mysql stored procs are defined in the top schema
        String nm = schema + pkg + ".signature_update(?,?,?,?)";
        this.updateStatement = "{ CALL " + nm + " }";

        this.updateObjectTypeName = schema + ".SIGNATURE_UPDATE_OBJECT";
        this.updateCollectionTypeName = schema + ".SIGNATURE_UPDATE_COLLECTION";

        logger.debug("testing " + this.updateStatement);
        SQLMEHConnection cnxn = meh.getSQLConnection();
        try {
            // A call with a null collection checks that the procedure exists and accepts the
            // collection type without writing any segment.
            new Update().test(cnxn);
        }
        catch (SQLException e) {
            // The finally block still runs after this throw, so rollback and release are applied
            // to the shut-down connection as well.
            cnxn.shutdown(); // don't reuse this connection
            throw new ConfigurationException(
                "The stored procedure " + nm + " is not available. " +
                "Install the procedure or set " +
                "MEHConfig.updateStoredProcedureEnabled=false. " +
                e);
        }
        finally {
            // Rollback undoes anything the probe call may have done, so the connection goes back
            // with no open work.
            cnxn.rollback();
            cnxn.release();
        }
    }

    /**
     * A new Update per call means the V and Z counters and the timing outputs start at zero for
     * every transaction.
     */
    void update(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException {
        new Update().execute(txn, cnxn);
    }

    /**
     * Clamps procedure-reported timings, so -5 becomes 0 and 7 stays 7; a negative value can never
     * shrink the summed total.
     */
    static long nonNegative(long value) {
        return value > 0 ? value : 0;
    }

    class Update {

        /**
         * Incremented in createUpdateObject; segments on a V-type table count as V and every other
         * table type counts as Z.
         */
        private int vCount; // for stats
        private int zCount; // for stats

        /**
         * Filled from output parameters 2, 3 and 4 by execute(CallableStatement), and recorded as
         * nanoseconds.
         */
        long O_COMMIT_TIME_NS;
        long O_UPDATE_Z_TIME_NS;
        long O_UPDATE_V_TIME_NS;

        /**
         * Called only from an assert, so this decode runs only when assertions are enabled.
         */
        private boolean hasValue(Field field, ServerTransaction txn, String expected) {
            StringBuilder sb = new StringBuilder(field.length);
            field.decodeWide(txn, sb);
            return sb.toString().equals(expected);
        }

        private Struct createUpdateObject(
            ServerTransaction txn,
            SQLMEHConnection cnxn,
            MEHSegment seg,
            PersistInd.Op op)
                throws SQLException
        {
            // Counting happens before any parameter work, so a Struct that fails to build has
            // already been counted.
            if (seg.table.type == MEHTable.Type.V) {
                ++vCount;
            }
            else {
                ++zCount;
            }
            SegmentLocks.Key segKey = cnxn.getKey(seg);
            // A key held in the connection's segment locks takes precedence over the key field
            // value in the transaction.
            String key = (segKey == null) ? seg.getKeyFieldValue(txn) : segKey.key;
            assert !key.trim().isEmpty();
            assert hasValue(seg.lookupKeyField, txn, key);
            boolean oracle = cnxn.meh.database.type == DatabaseType.ORACLE;
            // Only indexes 0 to 4 are set here; storage.setParameters fills the rest from index 5,
            // and any slot it leaves stays null.
            Object[] params = new Object[oracle ? 13 : 6]; // ORACLE seems to need a 13 element array; 6 works with mysql
            params[0] = key;
            params[1] = txn.getTenantMultiOrg().id;
            params[2] = seg.type.name();
            params[3] = seg.table.computeHashColumnValue(key);
            // An UPDATE sends the content version and payload, compressed if the database has
            // compression enabled. Any other op sends the marker "DELETE" with an empty payload.
            if (op == PersistInd.Op.UPDATE) {
                params[4] = seg.getContentVersion(txn);
                byte[] payload = seg.getPayload(txn);
                seg.table.storage.setParameters(params, 5, payload, cnxn.meh.database.compressEnabled);
            }
            else {
                params[4] = "DELETE";
                seg.table.storage.setParameters(params, 5, Bytes.EMPTY_ARRAY, cnxn.meh.database.compressEnabled);
            }
            return cnxn.connection.createStruct(updateObjectTypeName, params);
        }

        @CheckForNull
        private ArrayList<Struct> createUpdatesArray(
            ServerTransaction txn,
            SQLMEHConnection cnxn)
                throws SQLException
        {
            // Stays null until the first Struct is made, so a transaction with nothing to write
            // returns null. Its capacity is the total segment count across all rows, which is the
            // upper bound; rows of 3 and 2 segments give 5.
            ArrayList<Struct> rv = null;
            SQLMEH meh =(SQLMEH)((MEHConnection)txn.meh).meh;
            MEHSegment[][] tsegs = txn.getMEHSegments();
            for (MEHSegment[] segs : tsegs) {
                for (MEHSegment seg : segs) {
                    // Segments that don't need persisting, or whose writes go through the async
                    // path, are skipped here.
                    if (seg.persistRequired(txn) && !meh.isAsyncUpdateEnabled(seg)) {
                        if (seg.hasKeyValue(txn)) {
                            PersistInd.Op op = seg.getPersistInd(txn).op;
                            if (op != PersistInd.Op.NONE) {
                                // A delete needs no content version, but an update without one is
                                // logged and left out of the array.
                                if (op != PersistInd.Op.UPDATE || seg.hasContentVersion(txn)) {
                                    Struct struct = createUpdateObject(txn, cnxn, seg, op);
                                    if (rv == null) {
                                        int len = 0;
                                        for (MEHSegment[] tsegRow : tsegs) len += tsegRow.length;
                                        rv = new ArrayList<Struct>(len);
                                    }
                                    rv.add(struct);
                                }
                                else {
                                    logger.warn(
                                        seg.persistIndField.print(txn) + " but " + seg.versionField + " has no value");
                                }
                            }
                        }
                        else {
                            // A segment that needs persisting but has no key value cannot be
                            // addressed, so it is only logged.
                            logger.warn(
                                seg.persistIndField.print(txn) + " but " + seg.mehKeyFieldName + " (the key field) has no value");
                        }
                    }
                }
            }
            return rv;
        }

        /**
         * Output parameters must be registered before executeUpdate. Parameter 2 is the commit
         * time, 3 the Z update time and 4 the V update time.
         */
        private void execute(CallableStatement stmt) throws SQLException {
            stmt.registerOutParameter(2, Types.BIGINT);
            stmt.registerOutParameter(3, Types.BIGINT);
            stmt.registerOutParameter(4, Types.BIGINT);
            stmt.executeUpdate();
            O_COMMIT_TIME_NS = stmt.getLong(2);
            O_UPDATE_Z_TIME_NS = stmt.getLong(3);
            O_UPDATE_V_TIME_NS = stmt.getLong(4);
        }

        /**
         * Runs three steps in order: build the Structs, make the collection array, and call the
         * procedure. It then records the V count, the Z count and their sum against the three
         * reported times, the summed procedure time and the leftover wall-clock overhead.
         */
        void execute(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException {
            long startNanos = System.nanoTime();
            ArrayList<Struct> list = createUpdatesArray(txn, cnxn);
            if (list != null) {
                Array array = cnxn.meh.database.type.createArray(cnxn.connection, updateCollectionTypeName, list);
                CallableStatement stmt = cnxn.getUpdateStoredProcCallableStatement();
                stmt.setArray(1, array);
                execute(stmt);

                int cnt = vCount + zCount;
                commitStats.addElapsedNanos(cnt, O_COMMIT_TIME_NS);
                updateVStats.addElapsedNanos(vCount, O_UPDATE_V_TIME_NS);
                updateZStats.addElapsedNanos(zCount, O_UPDATE_Z_TIME_NS);
                // Overhead is the wall time left after the procedure's own time. For example, 10
                // ms total with 7 ms reported gives 3 ms; if 12 ms were reported, the result would
                // be clamped to 0.
                long storedProcTotal = getTotalNanos();
                storedProcStats.addElapsedNanos(cnt, storedProcTotal);
                long total = System.nanoTime() - startNanos;
                long overhead = total - storedProcTotal;
                if (overhead < 0) {
                    overhead = 0;
                }
                overheadStats.addElapsedNanos(cnt, overhead);

                // Builds a trace line for each segment whose op is not NONE, is not async and has
                // a key. It shows the type, tenant and key, then either the version and length or
                // "DELETE", followed by the timings.
                if (logger.isTraceEnabled()) {
                    StringBuilder sb = new StringBuilder(500);
                    sb.append(cnxn);
                    sb.append(updateStatement);
                    for (MEHSegment[] segs : txn.getMEHSegments()) {
                        for (MEHSegment seg : segs) {
                            PersistInd.Op op = seg.getPersistInd(txn).op;
                            if (op == PersistInd.Op.NONE) {
                                continue;
                            }
                            if (((SQLMEH)((MEHConnection)txn.meh).meh).isAsyncUpdateEnabled(seg)) {
                                continue;
                            }
                            if (!seg.hasKeyValue(txn)) {
                                continue;
                            }
                            String key = seg.getKeyFieldValue(txn);
                            sb.append("\n> ");
                            sb.append(seg.type);
                            sb.append(" [").append(txn.getTenantMultiOrg().id);
                            sb.append("|").append(key).append("] ");
                            if (op == PersistInd.Op.UPDATE) {
                                seg.versionField.print(txn, sb);
                                sb.append(" ");
                                seg.getLengthField.print(txn, sb);
                            }
                            else {
                                assert op == PersistInd.Op.DELETE : op;
                                sb.append("DELETE");
                            }
                        }
                    }
                    sb.append('\n');
                    SelectStoredProc.time(sb, "total", total);
                    SelectStoredProc.time(sb, "network/overhead", overhead);
                    SelectStoredProc.time(sb, "stored_proc_total", storedProcTotal);
                    SelectStoredProc.time(sb, "z_update", O_UPDATE_Z_TIME_NS);
                    SelectStoredProc.time(sb, "v_update", O_UPDATE_V_TIME_NS);
                    SelectStoredProc.time(sb, "commit", O_COMMIT_TIME_NS);
                    logger.trace(sb);
                }
            }
            else {
                // Nothing to write means the procedure is not called; the rollback still ends the
                // connection's open transaction.
                cnxn.rollback();
            }
        }

        /**
         * The statement is prepared locally and always closed, unlike the one execute() gets from
         * the connection.
         */
        void test(SQLMEHConnection cnxn) throws SQLException {
            CallableStatement stmt = cnxn.connection.prepareCall(updateStatement);
            try {
                stmt.setNull(1, Types.ARRAY, updateCollectionTypeName);
                execute(stmt);
            }
            finally {
                stmt.close();
            }
        }

        /**
         * Sum of the three clamped timings; for example, 4, -1 and 3 give 7.
         */
        long getTotalNanos() {
            long rv = nonNegative(O_COMMIT_TIME_NS);
            rv += nonNegative(O_UPDATE_V_TIME_NS);
            rv += nonNegative(O_UPDATE_Z_TIME_NS);
            return rv;
        }
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        visitor.visit(updateVStats);
        visitor.visit(updateZStats);
        visitor.visit(commitStats);
        visitor.visit(storedProcStats);
        visitor.visit(overheadStats);
    }
}
