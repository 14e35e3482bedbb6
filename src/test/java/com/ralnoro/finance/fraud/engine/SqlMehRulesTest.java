/*
 * Builds the SQL history and the in-process models directly on a fresh in-memory H2 database per
 * test. Transactions go through the steps the engine takes: key resolution, fetch, scoring and
 * store. Each test turns on one option of the history (local cache, local locks or compression) or
 * breaks its database connection. It then checks the score of each run and, with a direct query,
 * what the FMH_V_DATA row holds. The count in rrr_score_4 rises by one per stored transaction of
 * an account, so a lost or stale write shows up as a wrong number.
 */
package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.engine.action.ResolveKeysPredicate;
import com.ralnoro.finance.fraud.engine.action.SASAction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.sas.InProcessSAS;
import com.ralnoro.finance.fraud.engine.util.CredentialsStore;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The SQL history's local cache and locks, its compression, and its fetches on a dead connection. */
public class SqlMehRulesTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    /** An engine's history and models, as ose.xml joins them, on a new in-memory database. */
    private static class Engine {
        /**
         * H2 URL with DB_CLOSE_DELAY=-1, used by the schema install and by stored().
         */
        final String url;
        final OSE ose;
        final SQLMEH meh;
        final InProcessSAS sas;

        /**
         * The three flags turn on the local cache, the local locks and compression of the stored
         * segments.
         */
        Engine(String db, boolean cache, boolean lock, boolean compress) throws Exception {
            url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + url, "--username=sa", "--password=sa", "--contexts=meh", "update"});
            // One V-type table, FMH_V_DATA, the table stored() reads.
            MEHDatabase database = new MEHDatabase("PUBLIC", new MEHTable[] {new MEHTable("FMH_V_DATA", MEHTable.Type.V, 8)});
            database.setCompressEnabled(compress);
            meh = new SQLMEH(database);
            meh.getConfig().setConnectionURL("jdbc:db2:mem:" + db);
            meh.getConfig().setLocalCacheEnabled(cache);
            meh.getConfig().setLocalLockEnabled(lock);
            // Cached segments are committed every 100 ms, which is why the cache test polls
            // briefly before reading the row.
            meh.getCacheConfig().setCommitIntervalMillis(100);
            sas = new InProcessSAS(database);
            sas.setMultiOrgs(Collections.singletonList("1,GLOBAL,GLOBAL,1,1,,,0,,-"));
            sas.setMehSegments(Collections.singletonList("V00:hct_acct_id:8"));
            // No connectors: transactions reach this engine only through run().
            ose = new OSE(meh, sas, new Connector[0], null);
            CredentialsStore credentials = new CredentialsStore();
            // Credentials registered under MEH, sa/sa as for the install.
            credentials.setCredentials(new String[][] {{"MEH", "sa", "sa"}});
            ose.setCredentialsStore(credentials);
            ServerContext ctx = new ServerContext(ose);
            // The models start before the history, both on one context built from this engine.
            sas.start(ctx);
            meh.start(ctx);
        }

        /** One transaction of the account through fetch, scoring and store; returns the count it scored. */
        long run(String account) throws Exception {
            // NO_OP_ACTION: no further action runs on the transaction.
            ServerTransaction t = new ServerTransaction(ose, Action.NO_OP_ACTION);
            t.addSegment(SegmentType.SMH);
            API.getField("smh_multi_org_name").setString(t, "GLOBAL");
            t.addSegment(SegmentType.HCT);
            API.getField("hct_acct_id").setString(t, account);
            // Keys are resolved from the fields first. Fetch, score and store then run in that
            // order, so the score counts what fetch loaded.
            new ResolveKeysPredicate().evaluate(t);
            meh.fetch(t);
            sas.submit(t, SASAction.Type.SCORE);
            meh.store(t);
            return API.getField("rrr_score_4").getLong(t);
        }

        /**
         * Reads the segment as ISO-8859-1, which maps each byte to one char, so compressed bytes
         * survive. Returns an empty string when there is no row.
         */
        String stored(String account) throws Exception {
            try (Connection c = DriverManager.getConnection(url, "sa", "sa");
                 ResultSet rs = c.createStatement().executeQuery("SELECT V_UVR_DATA_00 FROM FMH_V_DATA WHERE V_UVR_KEY = '" + account + "'")) {
                return rs.next() ? new String(rs.getBytes(1), "ISO-8859-1") : "";
            }
        }
    }

    @Test
    public void theLocalCacheServesAnEntitysSegmentsAndWritesThemInTheNextCommit() throws Exception {
        Engine e = new Engine("cached", true, false, false);
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(e.run("C-1"), e.run("C-1")));
        // Waits up to 50 × 50 ms (2.5 seconds) for the cache's commit to write the row.
        for (int i = 0; i < 50 && e.stored("C-1").isEmpty(); i++) Thread.sleep(50);
        assertEquals("R00000002", e.stored("C-1"));
        try (Connection c = DriverManager.getConnection(e.url, "sa", "sa"); Statement s = c.createStatement()) {
            // Overwrites the row behind the cache. The next run still scores 3, so its fetch used
            // the cached count of 2, not the table.
            s.execute("UPDATE FMH_V_DATA SET V_UVR_DATA_00 = X'5230303030303039' WHERE V_UVR_KEY = 'C-1'");
        }
        assertEquals(3, e.run("C-1"));
        e.meh.shutdown();
    }

    @Test
    public void localLocksKeepConcurrentTransactionsOfAnEntityInOrder() throws Exception {
        // Locks only; no cache and no compression.
        Engine e = new Engine("locked", false, true, false);
        Runnable many = () -> {
            try {
                // Two threads each run L-1 20 times, 40 runs in all.
                for (int i = 0; i < 20; i++) e.run("L-1");
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        };
        Thread a = new Thread(many), b = new Thread(many);
        a.start();
        b.start();
        a.join();
        b.join();
        // A count of 40 means every run saw the count the run before it stored. If two runs read
        // the same count, the total would come out lower.
        assertEquals("R00000040", e.stored("L-1"));
        e.meh.shutdown();
    }

    @Test
    public void compressedSegmentsAreStoredDeflatedAndReadBack() throws Exception {
        Engine e = new Engine("deflated", false, false, true);
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(e.run("D-1"), e.run("D-1")));
        // Scores still rise 1, 2, so the deflated bytes are read back. The stored value begins
        // with D, not the R of the plain rows in the other tests.
        assertEquals('D', e.stored("D-1").charAt(0));
        e.meh.shutdown();
    }

    @Test
    public void aFetchOnAConnectionThatDiedIsTriedAgainOnANewOne() throws Exception {
        // The cache is on, so after the break a new account, R-2, is used, whose fetch has no
        // cached entry to fall back on.
        Engine e = new Engine("reconnect", true, false, false);
        assertEquals(1, e.run("R-1"));
        try (Connection c = DriverManager.getConnection(e.url, "sa", "sa"); Statement s = c.createStatement()) {
            // Aborts the lowest-numbered H2 session other than this one, expected to be the
            // store's connection, so that connection's next use fails.
            s.execute("CALL ABORT_SESSION((SELECT MIN(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()))");
        }
        assertEquals(1, e.run("R-2"));
        e.meh.shutdown();
    }
}
