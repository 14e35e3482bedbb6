/*
 * Starts the analysis server once for the whole class and then checks its HTTP routes, its SSL
 * context and its connector rule. The @BeforeClass method installs the schema into an in-memory H2
 * database and seeds three transactions. It then points system properties at that database and at
 * a temporary data folder, launches TAServerMain on a daemon thread, and polls until the index is
 * written and a request succeeds. The get helpers send requests and assert the status and the JSON
 * content type, while json and ids turn bodies into trees and sorted id sets. All tests share the
 * static server URL and the same index, and the /index calls add documents to that index.
 */
package com.ralnoro.finance.fraud.txserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.grules.LuceneConnector;
import com.ralnoro.finance.fraud.analysis.http.NettyHttpServer;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finance.fraud.dbms.ddlInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analysis server started as a user starts it, "TAServerMain -start <port>", with its Lucene
 * back end enabled, answering each HTTP route from a transaction table of card and payment
 * transactions.
 */
public class TAServerMainTest {
    /**
     * Named in-memory database; DB_CLOSE_DELAY=-1 keeps it alive between connections, so the
     * installer's writes, the seeding connection and the server all see the same tables.
     */
    private static final String URL = "jdbc:h2:mem:taservermain;DB_CLOSE_DELAY=-1";
    /**
     * Used outside a JUnit rule, so create and delete are called by hand in start and clean; its
     * root becomes the server's data directory.
     */
    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Set in start once the port is known, and read by every get call.
     */
    private static String server;

    @BeforeClass
    public static void start() throws Exception {
        // The schema is installed once per Liquibase context, "sor" then "tdr", into the same
        // database, because the seeded tables come from both contexts.
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            // The seeded values drive the expected results below: ids 1 and 2 are TRX with
            // balances 10 and 250, and id 3 is PAY with 40. So SMH_TRAN_TYPE:TRX matches {1, 2},
            // and a balance of at least 20 matches {2, 3}.
            s.execute("INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1), ('PAY', 'payment', 'TDR_TRANSACTION', 2)");
            s.execute("INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH, TENANT_MULTI_ORG_ID) VALUES (10, 'SMH', '01.00.00', 133, NULL)");
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS, FIELD_BUSINESSNAME, SAS_INFORMAT, FIELD_RULE_ACCESSIBLE_IND) VALUES "
                    + "(100, 10, 'SMH_TRAN_TYPE', 3, 0, NULL, '$CHAR3.', '1'), (101, 10, 'CMX_TRAN_ID', 8, 3, NULL, 'F8.', '1'), (102, 10, 'AQC_BAL', 8, 11, NULL, 'F8.', '1')");
            s.execute("INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, SMH_TRAN_TYPE, AQC_BAL, FRAUD_IND) VALUES "
                    + "(1, '2026-12-01 10:00:00', 'TRX', 10, '0'), (2, '2026-12-02 10:00:00', 'TRX', 250, '1'), (3, '2026-12-03 10:00:00', 'PAY', 40, '0')");
        }
        // Must run before server.data.txt is set, since that property takes the folder's root
        // path.
        tmp.create();
        int port;
        // Binding to port 0 lets the operating system pick a free port; the socket is closed again
        // so that the server can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("db.url", URL);
        System.setProperty("tdr.db.url", URL);
        System.setProperty("server.data.txt", tmp.getRoot().getPath());
        System.setProperty("server.connector.types.txt", "native");
        server = "http://127.0.0.1:" + port;
        // The server main runs on its own thread so that start can go on and wait for readiness.
        Thread main = new Thread(() -> {
            try {
                TAServerMain.main(new String[] {"-start", String.valueOf(port)});
            } catch (Exception e) {
                // This only ends the server thread; the test sees the failure later as requests
                // that cannot connect.
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        main.setDaemon(true);
        main.start();
        // the Lucene index is built, then the HTTP server answers
        for (int i = 0; i < 600; i++) {
            // The loop makes at most 600 polls of 50 ms, about 30 seconds, and then ends silently;
            // after that the tests fail on their own requests.
            Thread.sleep(50);
            // Readiness needs the TASDB_0 directory to exist and no thread named "lu-indexer" to
            // be alive; only then is a request tried.
            if (new File(tmp.getRoot(), "TASDB_0").exists() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "lu-indexer".equals(t.getName()))) {
                // Only an IOException, such as a refused connection, is retried; a wrong status or
                // content type throws an AssertionError, which ends start.
                try {
                    get("/counts?name=TDR_TRANSACTION");
                    break;
                } catch (java.io.IOException e) {
                    // not listening yet
                }
            }
        }
    }

    @AfterClass
    public static void clean() {
        // Clears the connector type property so that it does not reach later code in the same JVM,
        // then deletes the data folder with the index files.
        System.clearProperty("server.connector.types.txt");
        tmp.delete();
    }

    private static String get(String path) throws Exception {
        return get(path, 200);
    }

    /**
     * Status and content type are asserted before reading. For 200 the body comes from the input
     * stream, otherwise from the error stream, because HttpURLConnection throws from
     * getInputStream on error statuses. An empty body returns "".
     */
    private static String get(String path, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        assertEquals(status, c.getResponseCode());
        assertEquals("application/json", c.getContentType());
        try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static JsonNode json(String path) throws Exception {
        return mapper.readTree(get(path));
    }

    /**
     * Collects CMX_TRAN_ID from each element of "items" into a TreeSet, so toString gives
     * ascending ids such as "[1, 2]" whatever the hit order.
     */
    private static TreeSet<Integer> ids(JsonNode hits) {
        TreeSet<Integer> ret = new TreeSet<>();
        hits.get("items").forEach(hit -> ret.add(hit.get("CMX_TRAN_ID").asInt()));
        return ret;
    }

    /** Each route answers with the JSON of its action, computed from the rows. */
    @Test
    public void eachRouteAnswersWithItsActionsJson() throws Exception {
        // Two q parameters give one result object per query, keyed by the query text as sent
        // (still percent-encoded, as the next assertion reads it). The range [20 TO *] keeps
        // balances 250 and 40, which are ids 2 and 3.
        JsonNode found = json("/search?q=SMH_TRAN_TYPE:TRX&q=AQC_BAL:%5B20%20TO%20*%5D&name=TDR_TRANSACTION");
        assertEquals("[1, 2]", ids(found.get("SMH_TRAN_TYPE:TRX")).toString());
        assertEquals("[2, 3]", ids(found.get("AQC_BAL:%5B20%20TO%20*%5D")).toString());
        JsonNode facets = json("/facets?fields=SMH_TRAN_TYPE&name=TDR_TRANSACTION").get("*");
        assertEquals(3, facets.get("total").asInt());
        // The percentages are truncated: TRX is 2 of 3, giving 66.67, shown as 66; PAY is 1 of 3,
        // giving 33.
        assertEquals("[{\"name\":\"TRX\",\"size\":2,\"subSize\":0,\"percent\":66},{\"name\":\"PAY\",\"size\":1,\"subSize\":0,\"percent\":33}]",
                facets.get("children").get(0).get("children").toString());
        assertEquals(3, json("/counts?name=TDR_TRANSACTION").get("numDocuments").asInt());
        // termCount 2 is the number of distinct SMH_TRAN_TYPE values, TRX and PAY.
        assertEquals(2, json("/stats?name=TDR_TRANSACTION").get("termCounts").get("SMH_TRAN_TYPE").get("termCount").asInt());
        // the table named is loaded into its index again, plainly, then with its taxonomy
        assertEquals("", get("/index?name=TDR_TRANSACTION"));
        // Each reload adds the three rows again instead of replacing them, so the count goes from
        // 3 to 6, and then to 9 after /tindex.
        assertEquals(6, json("/stats?name=TDR_TRANSACTION").get("numDocuments").asInt());
        assertEquals("", get("/tindex?name=TDR_TRANSACTION"));
        assertEquals(9, json("/stats?name=TDR_TRANSACTION").get("numDocuments").asInt());
    }

    /** Parameters: a route matches the end of the path only; a bad value answers the code's error JSON. */
    @Test
    public void routesParametersAndErrors() throws Exception {
        // Routes match on the end of the path, so /api/counts still reaches counts, while /countsx
        // matches nothing and answers 200 with an empty body.
        assertTrue(json("/api/counts?name=TDR_TRANSACTION").has("numDocuments"));
        assertEquals("", get("/countsx?name=TDR_TRANSACTION"));
        // "ten" fails integer parsing; the number-format message is returned as debugMessage
        // inside a 500 error JSON.
        JsonNode error = mapper.readTree(get("/search?q=SMH_TRAN_TYPE:TRX&name=TDR_TRANSACTION&limit=ten", 500));
        assertEquals("500 Internal Server Error", error.get("status").asText());
        assertEquals("For input string: \"ten\"", error.get("error").get("debugMessage").asText());
    }

    /** SSL: the key store the settings name (web.ssl.keystore.file, web.ssl.pass) gives the server its context; none, an error. */
    @Test
    public void sslContextFromTheKeyStore() throws Exception {
        // With javax.net.ssl.keyStore unset, getSslContext(true) throws IndexException before any
        // key store is read.
        try {
            NettyHttpServer.getSslContext(true);
            fail();
        } catch (IndexException e) {
            assertEquals("The system property javax.net.ssl.keyStore needs to be set when using SSL", e.getMessage());
        }
        File store = new File(tmp.getRoot(), "tas.jks");
        // Runs keytool from the running JDK to create an RSA key pair in a JKS file in the
        // temporary folder; inheritIO shows its output, and exit code 0 is required.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit", "-alias", "tas", "-dname", "CN=localhost", "-keyalg", "RSA", "-storetype", "JKS")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The property is set only for the second call and cleared in finally, so the other tests
        // never see a key store.
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        try {
            assertTrue(NettyHttpServer.getSslContext(true).isServer());
        } finally {
            System.clearProperty("javax.net.ssl.keyStore");
        }
    }

    /** A connector starts its server only when its type's listing matches the mode: listed in a bundle, unlisted alone. */
    @Test
    public void connectorEnablingRule() throws Exception {
        List<AbstractAction> actions = new CopyOnWriteArrayList<>();
        // runNow with the flag false leaves the shared action list empty, which the test takes as
        // the connector not starting its server under these settings.
        new LuceneConnector(ApplicationInitializer.instance(), false, actions).runNow();
        assertTrue(actions.isEmpty());
    }
}
