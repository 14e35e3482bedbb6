/*
 * Builds the fixture for the tests below and checks the JSON they get back over HTTP. start
 * installs the schema into one in-memory H2 database and inserts org, type, layout and transaction
 * rows. It then points the servers at that database and at each other through system properties,
 * and starts an Elasticsearch node, TAServerMain on its own thread and RestServer, in that order.
 * It waits for the analysis server's indexing before RestServer starts. The static fields set in
 * start are shared by every test, and get reads the server URL from rest.
 */
package com.ralnoro.finserv.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.txserver.TAServerMain;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TreeSet;

import org.apache.catalina.startup.Tomcat;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST controllers in their web start, over the analysis server (its Lucene back end and its
 * explore ingest into an Elasticsearch node), on card (TRX, id 1) and payment (PAY, id 2)
 * transactions of two tenants.
 */
public class RestServerTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the rows inserted in start survive the end of its try block and stay until the JVM exits.
     */
    private static final String URL = "jdbc:h2:mem:rest;DB_CLOSE_DELAY=-1";
    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static final ObjectMapper mapper = new ObjectMapper();
    private static Node explore;
    private static Tomcat web;
    private static String rest;

    /**
     * Binding port 0 lets the OS choose a free port, which is read and then released when the
     * socket closes, so the servers can bind it afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Runs the installer once per context, so both the sor and the tdr change sets are applied
        // to the same database.
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            // Orgs 1 and 2 have no tenant, and org 3 (node key NB) has tenant 1; every transaction
            // below carries NB.
            s.execute("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, TENANT_MULTI_ORG_ID, MULTI_ORG_NODE_KEY) VALUES (1, 'NORTH BANK', NULL, 'N'), (2, 'SOUTH BANK', NULL, 'S'), (3, 'NORTH BRANCH', 1, 'NB')");
            s.execute("INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1), ('PAY', 'payment', 'TDR_TRANSACTION', 2)");
            s.execute("INSERT INTO FCM_COMPONENT VALUES (1, 'HEADER', 'header', 'HDR')");
            s.execute("INSERT INTO FCM_TRANSACTION_COMPONENT VALUES (1, 1), (2, 1)");
            // Segment 10 (SMH) has no tenant, while segment 20 (V01) belongs to tenant 1.
            s.execute("INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH, TENANT_MULTI_ORG_ID) VALUES (10, 'SMH', '01.00.00', 133, NULL), (20, 'V01', '01.00.00', 16, 1)");
            s.execute("INSERT INTO FCM_COMPONENT_SEGMENT VALUES (1, 10)");
            // Fields 103 (SMH_RTN_CODE) and 106 (SMH_MULTI_ORG_NODE_KEY) are the only ones with
            // rule-accessible '0'.
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS, FIELD_BUSINESSNAME, SAS_INFORMAT, FIELD_RULE_ACCESSIBLE_IND, VARIABLE_TYPE) VALUES "
                    + "(100, 10, 'SMH_TRAN_TYPE', 3, 0, 'SMH_TRAN_TYPE', '$CHAR3.', '1', NULL), (101, 10, 'CMX_TRAN_ID', 8, 3, 'CMX_TRAN_ID', 'F8.', '1', NULL), "
                    + "(102, 10, 'AQC_BAL', 8, 11, 'AQC_BAL', 'F8.', '1', NULL), (103, 10, 'SMH_RTN_CODE', 2, 19, 'SMH_RTN_CODE', '$CHAR2.', '0', NULL), "
                    + "(104, 10, 'CMX_CREATE_TIMESTAMP', 8, 21, 'CMX_CREATE_TIMESTAMP', 'F8.', '1', NULL), (105, 10, 'RQO_PROC_UTC_DATETIME', 8, 29, 'RQO_PROC_UTC_DATETIME', 'F8.', '1', NULL), "
                    + "(106, 10, 'SMH_MULTI_ORG_NODE_KEY', 8, 37, 'SMH_MULTI_ORG_NODE_KEY', '$CHAR8.', '0', NULL), "
                    + "(200, 20, 'V_CITY1', 8, 0, 'CITY', '$CHAR8.', '1', 'CHARACTER'), (201, 20, 'V_AGE2', 8, 8, 'AGE', 'F8.', '1', 'NUMERIC')");
            // Three rows at 3, 2 and 1 hours before now: TRX with balance 10, TRX with balance 250
            // flagged as fraud, and PAY with balance 40. Times relative to LOCALTIMESTAMP keep the
            // 90-minute window test true on any run.
            s.execute("INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, CMX_CREATE_TIMESTAMP, SMH_MULTI_ORG_NODE_KEY, SMH_TRAN_TYPE, AQC_BAL, FRAUD_IND) VALUES "
                    + "(1, LOCALTIMESTAMP - INTERVAL '3' HOUR, LOCALTIMESTAMP - INTERVAL '3' HOUR, 'NB', 'TRX', 10, '0'), "
                    + "(2, LOCALTIMESTAMP - INTERVAL '2' HOUR, LOCALTIMESTAMP - INTERVAL '2' HOUR, 'NB', 'TRX', 250, '1'), "
                    + "(3, LOCALTIMESTAMP - INTERVAL '1' HOUR, LOCALTIMESTAMP - INTERVAL '1' HOUR, 'NB', 'PAY', 40, '0')");
        }
        tmp.create();
        int tasPort = freePort(), esTransport = freePort(), esHttp = freePort(), restPort = freePort();
        File data = tmp.newFolder("data");
        // The cluster name rest-it and the transport port match the Elasticsearch node built
        // below. esdb.url points at that node's HTTP port, and tas.url at the port the analysis
        // server is started on.
        String[][] settings = {{"db.url", URL}, {"tdr.db.url", URL}, {"server.data.txt", data.getPath()},
            {"server.connector.types.txt", "native,esc"}, {"netty.rtm.port.txt", String.valueOf(freePort())},
            {"explore.index.port.txt", String.valueOf(esTransport)}, {"explore.index.cluster.name.txt", "rest-it"},
            {"explore.statefile.location.txt", new File(data, "explore.state").getPath()},
            {"explore.index.fields.inclusions.txt", "CMX_CREATE_TIMESTAMP,SMH_TRAN_TYPE,AQC_BAL,FRAUD_IND"},
            {"tas.url", "http://localhost:" + tasPort}, {"esdb.url", "http://127.0.0.1:" + esHttp}};
        // These are set before any server starts, so each one finds them when it starts.
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        explore = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder().put("path.home", tmp.newFolder("es").getPath())
                .put("cluster.name", "rest-it").put("network.host", "127.0.0.1").put("transport.tcp.port", esTransport)
                .put("http.port", esHttp)).node();
        // the analysis server as its user starts it, then the web start
        Thread tas = new Thread(() -> {
            try {
                // Runs on its own daemon thread, so start can go on while it runs and the JVM can
                // exit without stopping it.
                TAServerMain.main(new String[] {"-start", String.valueOf(tasPort)});
            } catch (Exception e) {
                // A Runnable cannot throw a checked exception. The rethrow only ends this thread,
                // so start sees a failure only as the wait below running out.
                throw new IllegalStateException(e);
            }
        });
        tas.setDaemon(true);
        tas.start();
        // Polls every 50 ms, at most 600 times (about 30 s), until both the explore state file and
        // TASDB_0 exist under the data folder and no thread named lu-indexer or es-indexer is
        // alive. When the time runs out it goes on regardless.
        for (int i = 0; i < 600 && !(new File(data, "explore.state").exists() && new File(data, "TASDB_0").exists()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "lu-indexer".equals(t.getName()) || "es-indexer".equals(t.getName()))); i++) {
            Thread.sleep(50);
        }
        // Refreshing makes the documents indexed so far visible to searches, so the esdb tests can
        // find them.
        explore.client().admin().indices().prepareRefresh().get();
        web = RestServer.start(restPort);
        rest = "http://localhost:" + restPort;
    }

    @AfterClass
    public static void stop() throws Exception {
        // The H2 database and the analysis server thread are not stopped here; they end with the
        // JVM.
        web.stop();
        explore.close();
        tmp.delete();
    }

    /** The status and JSON of a GET. */
    private static JsonNode get(String path, int status) throws Exception {
        // The path doubles as the assertion message, so a wrong status names the request.
        HttpURLConnection c = (HttpURLConnection) new URL(rest + path).openConnection();
        c.setRequestProperty("Accept", "application/json");
        assertEquals(path, status, c.getResponseCode());
        // For 4xx and 5xx responses HttpURLConnection.getInputStream throws, so error bodies are
        // read from getErrorStream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return mapper.readTree(in);
        }
    }

    /**
     * A TreeSet removes duplicates and sorts the values as strings, so the server's row order does
     * not matter. For example, balances 250 and 10 give "[10.0, 250.0]". A row without the field
     * throws a NullPointerException.
     */
    private static TreeSet<String> values(JsonNode rows, String field) {
        TreeSet<String> ret = new TreeSet<>();
        rows.forEach(row -> ret.add(row.get(field).asText()));
        return ret;
    }

    /**
     * Reads the children of the tree's first child as "name=size" pairs in the order the server
     * gives them, for example "TRX=2 PAY=1".
     */
    private static String counts(JsonNode tree) {
        StringBuilder ret = new StringBuilder();
        tree.get("children").get(0).get("children").forEach(l -> ret.append(l.get("name").asText()).append('=').append(l.get("size")).append(' '));
        return ret.toString().trim();
    }

    /** /transactions of schema TASDB_0, from the analysis server: hits, rows, facets, fraud, risk. */
    @Test
    public void transactionsFromTheAnalysisServer() throws Exception {
        // Results are keyed by the query text, which holds transactions 1 and 2.
        JsonNode hits = get("/transactions/search?q=SMH_TRAN_TYPE:TRX&name=1", 200);
        assertTrue(hits.toString(), hits.has("SMH_TRAN_TYPE:TRX"));
        assertEquals(2, hits.get("SMH_TRAN_TYPE:TRX").get("items").size());
        JsonNode rows = get("/transactions/search?q=SMH_TRAN_TYPE:TRX&name=1&fields=SMH_TRAN_TYPE,AQC_BAL", 200);
        assertEquals(2, rows.get("count").asInt());
        // These are transactions 1 and 2; PAY's 40 is left out.
        assertEquals("[10.0, 250.0]", values(rows.get("items"), "AQC_BAL").toString());
        assertEquals("TRX=2 PAY=1", counts(get("/transactions/facets?fields=SMH_TRAN_TYPE&name=1", 200).get("*")));
        // Only transaction 2 has FRAUD_IND 1, and it is a TRX.
        assertEquals("TRX=1", counts(get("/transactions/fraud?fields=SMH_TRAN_TYPE&name=1", 200).get("FRAUD_IND:1")));
        // the fraud condition limits the whole query, not its last clause
        String either = "SMH_TRAN_TYPE:TRX OR SMH_TRAN_TYPE:PAY";
        // If fraud were ANDed only onto the last clause, both TRX rows would match and give TRX=2.
        // The result is keyed by the query text, so the first element is taken.
        assertEquals("TRX=1", counts(get("/transactions/fraud?fields=SMH_TRAN_TYPE&name=1&q=" + URLEncoder.encode(either, "UTF-8"), 200)
                .getElements().next()));
        JsonNode risk = get("/transactions/risk?fields=SMH_TRAN_TYPE&name=1&scope=3", 200).get("*");
        assertEquals(1, risk.get("children").get(0).get("children").get(0).get("subSize").asInt());
    }

    /** /transactions of schema esdb, from the explore documents in Elasticsearch. */
    @Test
    public void transactionsFromElasticsearch() throws Exception {
        // All three transactions reached the explore index.
        assertEquals(3, get("/transactions/search?name=1&schema=esdb", 200).get("*").get("total").asInt());
        JsonNode rows = get("/transactions/search?q=SMH_TRAN_TYPE:TRX&name=1&schema=esdb&fields=SMH_TRAN_TYPE,AQC_BAL", 200);
        assertEquals("[10.0, 250.0]", values(rows.get("items"), "AQC_BAL").toString());
        assertEquals("TRX=2 PAY=1", counts(get("/transactions/facets?fields=SMH_TRAN_TYPE&name=1&schema=esdb", 200).get("*")));
        assertEquals("TRX=1", counts(get("/transactions/fraud?fields=SMH_TRAN_TYPE&name=1&schema=esdb", 200).get("FRAUD_IND:1")));
        JsonNode risk = get("/transactions/risk?fields=SMH_TRAN_TYPE&name=1&schema=esdb", 200).get("*");
        assertEquals(1, risk.get("children").get(0).get("children").get(0).get("subSize").asInt());
        // within the last 90 minutes only the payment
        assertEquals("PAY=1", counts(get("/transactions/facets?fields=SMH_TRAN_TYPE&name=1&schema=esdb&tsperiod=PT90M", 200).get("*")));
    }

    /** Requests refused: an unknown schema, a name that is not an id, /fraud without a name. */
    @Test
    public void refusedRequests() throws Exception {
        assertEquals(16, get("/transactions/search?name=1&schema=nope", 400).get("errorCode").asInt());
        assertEquals(8, get("/transactions/facets?name=card", 400).get("errorCode").asInt());
        assertEquals(9, get("/transactions/fraud?fields=SMH_TRAN_TYPE", 400).get("errorCode").asInt());
        // Business unit 99 has no row in FCM_MULTI_ORG.
        assertEquals(1, get("/businessunits/99/fieldtypes", 403).get("errorCode").asInt());
    }

    /** Field types: of a type, through a SpEL filter (rule accessible by default), with each tenant's user fields merged. */
    @Test
    public void fieldTypesByTenantAndFilter() throws Exception {
        // With no business unit the list holds five SMH fields and both V01 fields; the two SMH
        // fields marked '0' are absent.
        assertEquals("[aqc_bal, cmx_create_timestamp, cmx_tran_id, rqo_proc_utc_datetime, smh_tran_type, v_age2, v_city1]",
                values(get("/businessunits/fieldtypes?txnType=1", 200).get("items"), "name").toString());
        assertEquals("[aqc_bal, cmx_create_timestamp, cmx_tran_id, rqo_proc_utc_datetime, smh_tran_type, v_city1]",
                values(get("/businessunits/3/fieldtypes?txnType=1", 200).get("items"), "name").toString());
        // The two SMH fields marked '0' appear here, and v_city1 is in both this list and the
        // default one for unit 3.
        assertEquals("[smh_multi_org_node_key, smh_rtn_code, v_city1]",
                values(get("/businessunits/3/fieldtypes?txnType=1&filter=ruleAccessible=false", 200).get("items"), "name").toString());
        // with counts: the distinct values each field has in the analysis server's index
        JsonNode counted = get("/businessunits/3/fieldtypes?txnType=1&counts=true&filter=name%20matches%20'smh_tran.*%7Ccmx_tran_id'", 200).get("items");
        // smh_tran_type has two distinct values (TRX, PAY) and cmx_tran_id has three (1, 2, 3);
        // any other field expects 0.
        counted.forEach(f -> assertEquals(f.toString(), "smh_tran_type".equals(f.get("name").asText()) ? 2 : "cmx_tran_id".equals(f.get("name").asText()) ? 3 : 0,
                f.get("count").asInt()));
    }
}
