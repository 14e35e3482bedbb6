/*
 * Checks that SqlDatabase writes transaction fields into a table either on each insert or once a
 * batch fills, and that an insert still lands after its pooled connection was killed. Each case
 * first creates table T in a named H2 in-memory database and then starts a SqlDatabase on it. It
 * builds parameters from the table's column metadata, inserts transactions, and reads the table
 * back over a separate H2 connection. Shutdown is called at the end of each case.
 */
package com.ralnoro.finance.fraud.engine.sql;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** Rows written one at a time or in batches, and written again on a new connection when theirs died. */
public class SqlDatabaseTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    private static SqlDatabase database(String name, int batchSize) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // table T survives for SqlDatabase and for the readers in rows().
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("CREATE TABLE T (SMH_TRAN_TYPE VARCHAR(3), SMH_CLIENT_TRAN_TYPE INT)");
        }
        SqlDatabase db = new SqlDatabase("jdbc:db2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        db.setCredentials(new OmrHelper.Credential("sa", "", "", null));
        db.setDefaultSchema("PUBLIC");
        db.setBatchSize(batchSize);
        // A one-minute commit interval; the batched case expects its first row to be still
        // unwritten right after the insert.
        db.setBatchCommitIntervalMillis(60000);
        db.setInitialConnectionCount(1);
        db.start();
        return db;
    }

    /**
     * Builds one row of two parameters, with SMH_TRAN_TYPE at index 0 and the other column at 1.
     * The upper-case column names are passed straight to getField as field names.
     */
    private static SqlParam[][] params(SqlDatabase db) throws Exception {
        SqlParam[] rv = new SqlParam[2];
        for (ColumnInfo col : db.getColumnInfo("PUBLIC.T")) {
            rv[col.columnName.equals("SMH_TRAN_TYPE") ? 0 : 1] = db.getParameter(col, API.getField(col.columnName));
        }
        return new SqlParam[][] {rv};
    }

    /**
     * The client tran type is the value rows() reads back, so it is what tells the inserted rows
     * apart.
     */
    private static Transaction txn(long clientTranType) {
        Transaction t = new Transaction(MessageApiEncoding.getDefault());
        t.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(t, "TRX");
        API.getField("smh_client_tran_type").setLong(t, clientTranType);
        return t;
    }

    /**
     * Returns the stored client tran types in ascending order, each followed by ';', e.g. "1;2;",
     * or "" for an empty table.
     */
    private static String rows(String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT SMH_CLIENT_TRAN_TYPE FROM T ORDER BY 1")) {
            while (rs.next()) sb.append(rs.getInt(1)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void rowsAreWrittenAtOnceOrWhenTheirBatchIsFull() throws Exception {
        SqlDatabase now = database("now", 0);
        now.insert("PUBLIC.T", txn(1), params(now));
        assertEquals("1;", rows("now"));
        now.shutdown();

        SqlDatabase batched = database("batched", 2);
        SqlParam[][] params = params(batched);
        batched.insert("PUBLIC.T", txn(1), params);
        // With a batch size of 2, the first row is held back until the second insert fills the
        // batch.
        assertEquals("", rows("batched"));
        batched.insert("PUBLIC.T", txn(2), params);
        assertEquals("1;2;", rows("batched"));
        batched.shutdown();
    }

    @Test
    public void aRowIsWrittenAgainWhenItsConnectionDied() throws Exception {
        SqlDatabase db = database("retry", 0);
        SqlParam[][] params = params(db);
        // Takes the pool's connection, notes its H2 session id and hands the connection back. The
        // session is then aborted from outside, so the pooled connection is dead when the insert
        // picks it up.
        SqlConnection pooled = db.connect();
        long session;
        try (ResultSet rs = pooled.connection.createStatement().executeQuery("SELECT SESSION_ID()")) {
            rs.next();
            session = rs.getLong(1);
        }
        db.release(pooled);
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:retry", "sa", ""); Statement s = c.createStatement()) {
            s.execute("CALL ABORT_SESSION(" + session + ")");
        }
        db.insert("PUBLIC.T", txn(7), params);
        assertEquals("7;", rows("retry"));
        db.shutdown();
    }
}
