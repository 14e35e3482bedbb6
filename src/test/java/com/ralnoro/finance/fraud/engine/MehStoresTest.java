/*
 * Runs the engine of ose.xml against each history store (SQL tables, files in a directory, Redis)
 * and checks through rrr_score_4 that an account's earlier transactions are counted in its next
 * one. start sets the ports and database URLs as system properties, installs the requested schemas
 * and starts the engine. send drives transactions through a socket client, and stop shuts the
 * engine down and clears the chosen store. Each test also reads the store itself (a table row, an
 * export file or a Redis key) to see where the segments went. The Redis test needs a Redis server
 * on localhost at port 6379 and empties it first.
 */
package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.meh.redis.MigrateToRedis;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Each history store, configured in ose.xml, keeps an entity's segments between its
 * transactions: the scoring models count them, so the second transaction scores 2.
 */
public class MehStoresTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    /**
     * Gets a free port by binding port 0, and closes the socket before returning so the engine can
     * bind that port itself.
     */
    private static String port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return Integer.toString(s.getLocalPort());
        }
    }

    /** Starts the engine of ose.xml with the history, on an in-memory system of record holding the schemas. */
    public static GenericXmlApplicationContext start(String db, String meh, String... contexts) throws Exception {
        // Each port comes from its own port() call, and all these properties are set before the
        // context at the end of the method is created.
        System.setProperty("ose.port", port());
        System.setProperty("ose.jmxPort", port());
        System.setProperty("ose.jms.port", port());
        // The system of record and the history get the same URL, both keyed by the db name.
        System.setProperty("ose.sor.url", "jdbc:db2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        System.setProperty("ose.meh.url", "jdbc:db2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        System.setProperty("ose.meh", meh);
        for (String c : contexts) {
            // Runs a Liquibase update once per context (e.g. sor, then meh) on the H2 database of
            // that name. DB_CLOSE_DELAY=-1 keeps it open after the installer disconnects, so the
            // schemas outlive this call.
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1",
                    "--username=sa", "--password=sa", "--contexts=" + c, "update"});
        }
        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose.xml");
        // The engine is started explicitly once the context is built; stop() shuts it down before
        // closing the context.
        spring.getBean("ose", OSE.class).start(new OSE.Main());
        return spring;
    }

    /** Sends transactions of the accounts; returns the count the models gave each (rrr_score_4). */
    static long[] send(GenericXmlApplicationContext spring, String... accounts) throws Exception {
        // Connects to the port start() put in ose.port, so send works only after start.
        OSESocketClient client = new OSESocketClient(new OSESocketClientConfig("localhost", Integer.parseInt(System.getProperty("ose.port"))));
        client.setMessageApiEncoding(MessageApiEncoding.getDefault());
        client.start();
        // One score per account, in the order given. For example, A-1, B-2, A-1 gives 1, 1, 2
        // because the third is A-1's second transaction.
        long[] rv = new long[accounts.length];
        try {
            for (int i = 0; i < accounts.length; i++) {
                ClientTransaction t = new ClientTransaction(MessageApiEncoding.getDefault());
                // Builds a minimal request: an SMH with type TRX and org GLOBAL, an RQO, and an
                // HCT carrying the account whose rows the history keys on.
                t.addSegment(SegmentType.SMH);
                API.getField("smh_tran_type").setString(t, "TRX");
                API.getField("smh_multi_org_name").setString(t, "GLOBAL");
                t.addSegment(SegmentType.RQO);
                t.addSegment(SegmentType.HCT);
                API.getField("hct_acct_id").setString(t, accounts[i]);
                client.send(t);
                // The score is read from the same transaction object after send returns.
                rv[i] = API.getField("rrr_score_4").getLong(t);
            }
        } finally {
            // The client is shut down even when a send throws.
            client.shutdown();
        }
        return rv;
    }

    public static void stop(GenericXmlApplicationContext spring) {
        spring.getBean("ose", OSE.class).shutdown();
        spring.close();
        // Clears only the store choice; the ports and URLs are overwritten by the next start.
        System.clearProperty("ose.meh");
    }

    /**
     * Returns the first row's two columns as "key,data" with the data bytes read as ASCII, or an
     * empty string when nothing matches. It can open the database by name because start's install
     * left it open.
     */
    private static String row(String db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db, "sa", "sa"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) + "," + new String(rs.getBytes(2), "US-ASCII") : "";
        }
    }

    @Test
    public void sqlHistoryKeepsTheEntitysSegmentsInItsTable() throws Exception {
        // Installs the meh schema as well as sor because this store keeps its segments in
        // FMH_V_DATA.
        GenericXmlApplicationContext spring = start("sqlmeh", "sqlMeh", "sor", "meh");
        try {
            assertArrayEquals(new long[] {1, 1, 2}, send(spring, "A-1", "B-2", "A-1"));
            // A-1's row must show two transactions, matching its second score of 2; B-2's row is
            // not checked.
            assertEquals("A-1,R00000002", row("sqlmeh", "SELECT V_UVR_KEY, V_UVR_DATA_00 FROM FMH_V_DATA WHERE V_UVR_KEY = 'A-1' AND V_UVR_ID = '00'"));
        } finally {
            stop(spring);
        }
    }

    @Test
    public void memoryMappedHistoryKeepsTheSegmentsInItsFilesAndExportsThem() throws Exception {
        // One directory holds the store's files, the other receives the export.
        File dir = Files.createTempDirectory("meh").toFile(), export = Files.createTempDirectory("export").toFile();
        // Set before start so the store is created in that temporary directory.
        System.setProperty("ose.meh.dir", dir.getPath());
        // Only the sor schema is installed for this store.
        GenericXmlApplicationContext spring = start("mmapmeh", "memMapMeh", "sor");
        try {
            assertArrayEquals(new long[] {1, 2}, send(spring, "A-1", "A-1"));
            OSE ose = spring.getBean("ose", OSE.class);
            // Writes the history to Data.exp in the export directory, which is read back below.
            ose.exportMEHData(export.getPath());
            // The purge with these options must report 0.
            assertEquals(0, ose.purgeMEH("multiorg=1 table=FMH_V_DATA segment=0 purgeday=1 rmax=10 smax=10"));
            String exported = new String(Files.readAllBytes(new File(export, "Data.exp").toPath()), "US-ASCII");
            // The whole export is the assertion message, so a failure shows what was written. The
            // text must mention A-1 and carry the count 00000002.
            assertTrue(exported, exported.contains("0_A-1_1_0") && exported.contains("00000002"));
        } finally {
            stop(spring);
        }
        // Checked after stop, so the key file must exist and be non-empty once the engine has shut
        // down.
        assertTrue(new File(dir, "KeyFile.bin").length() > 0);
    }

    @Test
    public void redisHistoryKeepsTheSegmentsAndFindsThoseMigratedFromSql() throws Exception {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // Empties every Redis database so keys left from earlier runs cannot make the checks
            // pass.
            jedis.flushAll();
            // First phase: three M-1 transactions are stored in the SQL history of database
            // migrate, the source of the migration.
            GenericXmlApplicationContext spring = start("migrate", "sqlMeh", "sor", "meh");
            try {
                send(spring, "M-1", "M-1", "M-1");
            } finally {
                stop(spring);
            }
            System.setProperty("ose.migrate.intervalMillis", "500");
            // The migration runs on its own thread, which is interrupted once the key appears. An
            // exception there ends only that thread, not the test.
            Thread migrate = new Thread(() -> {
                try {
                    MigrateToRedis.main();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            migrate.start();
            byte[] key = "V\0\0\1M-1".getBytes("US-ASCII");
            // Polls up to 100 times at 100 ms (about 10 seconds) for the migrated key; the later
            // assertions fail if it never appears.
            for (int i = 0; i < 100 && !jedis.exists(key); i++) Thread.sleep(100);
            migrate.interrupt();
            // Waits at most 5 seconds for the thread to end after the interrupt.
            migrate.join(5000);

            // No contexts this time: the schemas and rows of the first phase are still in the
            // in-memory database migrate.
            spring = start("migrate", "redisMeh");
            try {
                // M-1 scores 4 because its three migrated transactions are found; R-2 is new, so
                // it scores 1, then 2.
                assertArrayEquals(new long[] {4, 1, 2}, send(spring, "M-1", "R-2", "R-2"));
                // R-2 never went through SQL, so its key shows the Redis store writes new entities
                // itself.
                assertTrue(jedis.exists("V\0\0\1R-2".getBytes("US-ASCII")));
            } finally {
                stop(spring);
            }
        }
    }
}
