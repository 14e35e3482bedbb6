/*
 * Integration test of the analysis server's Elasticsearch back ends, run against an in-memory H2
 * database that the ddl installer builds and that setup seeds with reference rows and four
 * transactions. Setup sets every server option as a system property before ApplicationInitializer
 * reads them, starts a separate embedded node for explore, starts the connectors, then waits for
 * each ingest's state file and thread and refreshes both clusters so the tests can search what was
 * indexed. Tests run in name order and share the static database, nodes and folder, so later tests
 * see the rows earlier ones add. Checks go through the core node's REST API, the explore client,
 * the actions the connectors registered, and a Netty client on the RTM port.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.core.es.CoreConnector;
import com.ralnoro.finance.fraud.analysis.core.es.EsCoreConfig;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleIndexConfig;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleIndexModel;
import com.ralnoro.finance.fraud.analysis.cron.ESIngestCron;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.grules.LuceneConnector;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.rtm.NettyRtmConnector;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule.RuleMetricType;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The analysis server's Elasticsearch back ends, each started through its connector as
 * TAServerMain starts it (explore with -esc; the embedded FMCORE node with its feature and rule
 * servers with -fgrc; the RTM connector), on card (TRX) and payment (PAY) transactions of the last
 * days that fired rules of build 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ElasticsearchBackEndsTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so
     * the installer, the inserts below and the server all see the same data through separate
     * connections.
     */
    private static final String URL = "jdbc:h2:mem:esbackends;DB_CLOSE_DELAY=-1";
    /**
     * Not a JUnit rule, so start and stop call create() and delete() by hand; it holds the server
     * data folder, the explore node's home and the explore state file.
     */
    private static final TemporaryFolder tmp = new TemporaryFolder();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Passed to every connector started in setup; ask runs each entry against a request. Being
     * copy-on-write, it can be iterated while another thread changes it.
     */
    private static final List<AbstractAction> actions = new CopyOnWriteArrayList<>();
    /**
     * The embedded node that the explore connector reaches on its transport port; closed in stop.
     */
    private static Node explore;
    private static ApplicationInitializer init;
    /**
     * Base URI of the core node, read from EsCoreConfig after its connector starts; used for raw
     * REST calls.
     */
    private static String core;
    private static int rtmPort;

    /**
     * Binding to port 0 lets the OS pick a free port; the socket is closed and only the number is
     * kept for the server to bind later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The rule data of a transaction: the slots of the rules fired, then of those that alerted. */
    private static byte[] rrf(int[] fired, int[] alerted) {
        // Fired bits start at byte 0 and alerted bits at byte 750, one bit per slot, highest bit
        // first. Slot 1 sets 0x80 of byte 0, slot 2 sets 0x40 of byte 0, slot 9 sets 0x80 of byte
        // 1; alerted slot 1 sets 0x80 of byte 750.
        byte[] bits = new byte[1875];
        for (int slot : fired) {
            bits[(slot - 1) / 8] |= (byte) (0x80 >>> ((slot - 1) % 8));
        }
        for (int slot : alerted) {
            bits[750 + (slot - 1) / 8] |= (byte) (0x80 >>> ((slot - 1) % 8));
        }
        return bits;
    }

    /**
     * Midnight of today in the JVM's default zone, minus the days, plus the hours: daysAgo(2, 10)
     * is 10:00 two days back.
     */
    private static Timestamp daysAgo(int days, int hour) {
        return new Timestamp(DateTime.now().withTimeAtStartOfDay().minusDays(days).plusHours(hour).getMillis());
    }

    /**
     * One connection per row; the same timestamp goes to both the processing and creation columns,
     * and the build number is fixed at 1 to match the build package seeded in start.
     */
    private static void insert(long id, Timestamp at, String node, String type, double amount, String fraud, byte[] rules) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); PreparedStatement s = c.prepareStatement(
                "INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, CMX_CREATE_TIMESTAMP, SMH_MULTI_ORG_NODE_KEY, SMH_TRAN_TYPE, AQC_BAL, FRAUD_IND, RRF_BUILD_NUM, RRF_RULE_DATA) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?)")) {
            s.setLong(1, id);
            s.setTimestamp(2, at);
            s.setTimestamp(3, at);
            s.setString(4, node);
            s.setString(5, type);
            s.setDouble(6, amount);
            s.setString(7, fraud);
            s.setBytes(8, rules);
            s.executeUpdate();
        }
    }

    /**
     * Order matters: schema, then reference data and rows, then properties, then the initializer
     * and connectors, which read both the database and the properties when they start.
     */
    @BeforeClass
    public static void start() throws Exception {
        // One Liquibase update per context, so both the sor and tdr change sets are applied to the
        // same database.
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); java.sql.Statement s = c.createStatement()) {
            s.execute("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, TENANT_MULTI_ORG_ID, MULTI_ORG_NODE_KEY) VALUES (1, 'BANK', NULL, 'GB')");
            // Both transaction types map to TDR_TRANSACTION, so one table feeds every index.
            s.execute("INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1), ('PAY', 'payment', 'TDR_TRANSACTION', 2)");
            s.execute("INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH, TENANT_MULTI_ORG_ID) VALUES (10, 'SMH', '01.00.00', 133, NULL)");
            StringBuilder fields = new StringBuilder();
            // Each name becomes a field row: i = 0 gives (100, 10, 'smh_tran_type', 8, 0,
            // 'SMH_TRAN_TYPE', '$CHAR8.', '1'); only the first five names (i < 5) are marked rule
            // accessible.
            String[] names = {"SMH_TRAN_TYPE", "SMH_MULTI_ORG_NODE_KEY", "CMX_TRAN_ID", "AQC_BAL", "CMX_CREATE_TIMESTAMP", "SMH_CUST_TYPE", "SMH_ACCT_TYPE",
                "SMH_AUTHENTICATE_MTD", "SMH_CHANNEL_TYPE", "SMH_ACTIVITY_TYPE", "SMH_ACTIVITY_DETAIL1", "SMH_ACTIVITY_DETAIL2", "SMH_ACTIVITY_DETAIL3"};
            for (int i = 0; i < names.length; i++) {
                fields.append(i == 0 ? "" : ", ").append("(" + (100 + i) + ", 10, '" + names[i].toLowerCase() + "', 8, 0, '" + names[i] + "', '$CHAR8.', '" + (i < 5 ? 1 : 0) + "')");
            }
            s.execute("INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS, FIELD_BUSINESSNAME, SAS_INFORMAT, FIELD_RULE_ACCESSIBLE_IND) VALUES " + fields);
            // Explore's fields: those of the SMH segment, named in lower case as the message library names them
            s.execute("INSERT INTO FCM_COMPONENT (COMPONENT_ID, COMPONENT_NAME, COMPONENT_CATEGORY) VALUES (1, 'explore', 'explore_fields')");
            s.execute("INSERT INTO FCM_COMPONENT_SEGMENT (COMPONENT_ID, SEGMENT_ID) VALUES (1, 10)");
            // A rule type, two rules using it, and the build package that puts rule 11 in slot 1
            // and rule 12 in slot 2 of build 1; rrf slot numbers refer to these slots, and the
            // rule documents are fetched by rule id.
            s.execute("INSERT INTO FCM_RULE_TYPE VALUES (1, 'AUTH')");
            s.execute("INSERT INTO FCM_RULE (RULE_ID, BASE_RULE_ID, RULE_VERSION_NBR, RULE_TYPE_ID, RULE_NAME) VALUES (11, 11, 1, 1, 'big amount'), (12, 12, 1, 1, 'night')");
            s.execute("INSERT INTO FCM_BUILD_PACKAGE (BUILD_ID, RULE_ID, SLOT_ID) VALUES (1, 11, 1), (1, 12, 2)");
        }
        // two days ago: rule 1 fired on both, rule 2 on the second, which also alerted on rule 1; yesterday the same
        insert(1, daysAgo(2, 10), "GB", "TRX", 10, "0", rrf(new int[] {1}, new int[0]));
        insert(2, daysAgo(2, 11), "GB", "TRX", 250, "1", rrf(new int[] {1, 2}, new int[] {1}));
        insert(3, daysAgo(1, 10), "GB", "TRX", 40, "0", rrf(new int[] {1}, new int[0]));
        insert(4, daysAgo(1, 12), "GB", "PAY", 900, "1", rrf(new int[] {1, 2}, new int[] {1}));
        // Must come before newFolder and getRoot below.
        tmp.create();
        int explorePort = freePort();
        rtmPort = freePort();
        // The retention minimum of 2 is what streamedRowsReachTheRulesAndPurgeOldBuckets relies on
        // when it expects only today's and yesterday's rule indices to remain.
        String[][] settings = {{"db.url", URL}, {"tdr.db.url", URL}, {"server.data.txt", tmp.newFolder("data").getPath()},
            {"server.connector.types.txt", "fgrc,fmcore.rules"}, {"explore.index.port.txt", String.valueOf(explorePort)},
            {"explore.index.cluster.name.txt", "explore-it"}, {"explore.statefile.location.txt", new File(tmp.getRoot(), "explore.state").getPath()},
            {"es.core.index.rules.timeseries.retention.minimumToKeep.txt", "2"}, {"netty.rtm.port.txt", String.valueOf(rtmPort)}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        // Cluster name and transport port match the explore.index settings above so the explore
        // connector joins this node; HTTP is off, so the tests reach it through its client only.
        explore = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder().put("path.home", tmp.newFolder("explore").getPath())
                .put("cluster.name", "explore-it").put("network.host", "127.0.0.1").put("transport.tcp.port", explorePort)
                .put("http.enabled", false)).node();
        // as TAServerMain starts -esc, then -fgrc (the core node, its features and rules), the RTM connector and, as in the bundle, Lucene
        init = ApplicationInitializer.instance().init();
        init.getApplication().setAllCurrentSchema();
        init.getApplication().initUnconnectedModel();
        // After these start, the waits below look for threads named es-indexer, fg-indexer and
        // rule-indexer together with their state files.
        new ElasticsearchConnector(init, false, actions).runNow();
        new CoreConnector(init, false, actions).runNow();
        new LuceneConnector(init, false, actions).runNow();
        new NettyRtmConnector(init, false, "0", actions).runNow();
        core = init.getBean(EsCoreConfig.class).getURI();
        File data = new File(System.getProperty("server.data.txt"));
        await("es-indexer", new File(tmp.getRoot(), "explore.state"));
        await("fg-indexer", new File(data, "fga.state"));
        await("rule-indexer", new File(data, "rules.state"));
        // Elasticsearch makes new documents searchable only after a refresh, so both the core node
        // and explore are refreshed before any test searches.
        http("POST", core + "/_refresh");
        explore.client().admin().indices().prepareRefresh().get();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the node before deleting the folder that holds its home directory.
        explore.close();
        tmp.delete();
    }

    /** Waits for an ingest to write its state file and its thread to end. */
    private static void await(String thread, File state) throws InterruptedException {
        // Loops while the state file is missing or any live thread still has the name, at most
        // 1200 × 50 ms = 60 s; on timeout it returns quietly and the tests' assertions fail
        // instead.
        for (int i = 0; i < 1200 && (!state.exists() || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> thread.equals(t.getName()))); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * HttpURLConnection throws an IOException from getInputStream for an error status, which the
     * polling loop in the streamed test relies on to retry a 503.
     */
    private static JsonNode http(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        return mapper.readTree(c.getInputStream());
    }

    /** The answer to a request, as the HTTP server writes every action's into one reply: one JSON document. */
    private static JsonNode ask(String uri, String body) throws Exception {
        // Every action gets a fresh context for the same URI and body and writes into one shared
        // stream; the stream must then hold exactly one JSON document, checked by parsing one tree
        // and finding no token after it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AbstractAction action : actions) {
            ActionContext ctx = new ActionContext();
            URI u = URI.create(uri);
            ctx.setSchemaName(ActionContext.getSchema(u));
            ctx.setIndexName(ActionContext.getIndexName(u));
            ctx.setBody(mapper.readValue(body, SearchPayloadDTO.class));
            action.run(ctx, u, null, out);
        }
        JsonParser reply = mapper.getJsonFactory().createJsonParser(out.toByteArray());
        JsonNode ret = mapper.readTree(reply);
        assertNull(uri + " answers one document", reply.nextToken());
        // The answer is keyed by "*" here, as the facet and search requests below send no query.
        return ret.get("*");
    }

    /**
     * Collects the labels of one dimension as "size/subSize", for example TRX=3/0; other
     * dimensions are skipped.
     */
    private static Map<String, String> counts(JsonNode tree, String dim) {
        Map<String, String> ret = new TreeMap<>();
        tree.path("children").forEach(d -> {
            if (dim.equals(d.get("name").asText())) {
                d.get("children").forEach(l -> ret.put(l.get("name").asText(), l.get("size") + "/" + l.get("subSize")));
            }
        });
        return ret;
    }

    /**
     * Index name of a day's rule bucket: "fmcore-" plus that day's midnight as
     * year.month.day.HHmmss, so each day maps to one index.
     */
    private static String bucket(int daysAgo) {
        return "fmcore-" + DateTime.now().withTimeAtStartOfDay().minusDays(daysAgo).toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss"));
    }

    /**
     * Rule documents are keyed by rule id; _all matches any type.
     */
    private static JsonNode rule(String bucket, int id) throws Exception {
        return http("GET", core + "/" + bucket + "/_all/" + id).get("_source");
    }

    /** Explore: every row becomes a document of the index of its day; a second run ingests only the new rows. */
    @Test
    public void exploreIngestsTheNewRowsOfEachRun() throws Exception {
        // Four rows, spread over the indices of their days.
        assertEquals(4, explore.client().prepareSearch("esdb-*").setSize(0).get().getHits().getTotalHits());
        // A document id is the transaction id, "|" and the timestamp with six fractional digits;
        // Timestamp.toString ends whole seconds in ".0", turned into ".000000".
        Map<String, Object> row2 = explore.client().prepareSearch("esdb-*").setQuery(
                org.elasticsearch.index.query.QueryBuilders.idsQuery().ids("2|" + daysAgo(2, 11).toString().replace(".0", ".000000")))
                .get().getHits().getAt(0).getSource();
        assertEquals("TRX", row2.get("SMH_TRAN_TYPE"));
        assertEquals("TDR_TRANSACTION", row2.get("DBTABLE"));

        // Row 5 is today at 01:00 with no rules, so it adds a third day and a fifth row.
        insert(5, daysAgo(0, 1), "GB", "PAY", 5, "0", rrf(new int[0], new int[0]));
        // Runs the scheduled ingest at once; the refresh after it makes the new document
        // searchable.
        init.getBean(ESIngestCron.class).run();
        explore.client().admin().indices().prepareRefresh().get();
        assertEquals(5, explore.client().prepareSearch("esdb-*").setSize(0).get().getHits().getTotalHits());
        // One index per day: two days ago, yesterday and today.
        assertEquals(3, explore.client().admin().indices().prepareGetIndex().setIndices("esdb-*").get().indices().length);
        String state = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "explore.state").toPath()), StandardCharsets.UTF_8);
        JsonNode bound = mapper.readTree(state).get("TDR_TRANSACTION");
        // The state file records, per table, the last transaction id ingested (5) and the total
        // number of rows ingested so far (5).
        assertEquals("5", bound.get("lastExecutionId").asText());
        assertEquals("5", bound.get("cummulativeTotal").asText());
    }

    /** Features: facet counts of the rows, within a time window, and with the field's own fraud values. */
    @Test
    public void featureFacetsCountTheRowsOfTheirWindow() throws Exception {
        String body = "{\"aggregations\":[{\"name\":\"SMH_TRAN_TYPE\"},{\"name\":\"FRAUD_IND\"}]}";
        JsonNode all = ask("/facets?schema=FGDB&name=fgdb", body);
        assertEquals("{PAY=1/0, TRX=3/0}", counts(all, "SMH_TRAN_TYPE").toString());
        assertEquals("{0=2/0, 1=2/0}", counts(all, "FRAUD_IND").toString());
        // the day before yesterday is outside 36 hours back from noon today
        JsonNode recent = ask("/facets?schema=FGDB&name=fgdb&tsoffset=" + daysAgo(0, 12).getTime() + "&tsperiod=PT36H", body);
        assertEquals("{PAY=1/0, TRX=1/0}", counts(recent, "SMH_TRAN_TYPE").toString());
    }

    /** Rules: one document a rule a day, with the counts of the rows that fired it, alerted and ran it. */
    @Test
    public void ruleRollupCountsPerRuleAndBucket() throws Exception {
        // All four seeded rows are found.
        JsonNode search = ask("/search?schema=FMCORE&name=fmcore", "{}");
        assertEquals(4, search.get("total").asInt());
        // Two days ago rule 11 fired on rows 1 and 2 (count 2), alerted on row 2 (count 1), and
        // the bucket held two rows (size 2).
        JsonNode fired = rule(bucket(2), 11);
        assertEquals(2, fired.get("RUL_ARD_FIRED_TXN_BKTCNT").asInt());
        assertEquals(1, fired.get("RUL_ALRT_FIRED_TXN_BKTCNT").asInt());
        assertEquals(2, fired.get("RUL_ARD_TXN_BKTSIZE").asInt());
        // Rule 12 fired on row 2 two days ago and on row 4 yesterday, one row each day.
        assertEquals(1, rule(bucket(2), 12).get("RUL_ARD_FIRED_TXN_BKTCNT").asInt());
        assertEquals(1, rule(bucket(1), 12).get("RUL_ARD_FIRED_TXN_BKTCNT").asInt());
        assertEquals(1, rule(bucket(2), 11).get("RUL_BUILD_ID").asInt());

        // after a restart (the build's rules read again) the accumulated counts go on from the newest documents
        RuntimeRuleModel rules = init.getApplication().getTypeModel().getRuntimeRuleModel();
        rules.init();
        RuleIndexConfig cfg = init.getBean(RuleIndexConfig.class);
        RuleIndexModel reloaded = new RuleIndexModel(cfg, new IndexSessionFactory(cfg));
        reloaded.init();
        reloaded.loadAll(rules);
        assertEquals(rule(bucket(1), 11).get("RUL_ARD_FIRED_TXN_ACCUMCNT").asLong(),
                rules.getActiveRtRule(11L, 1).getStat(RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT, null).longValue());
    }

    /** The rule indices take the rules template: its pattern, and the metrics as stored longs. */
    @Test
    public void rulesTemplateAndMappings() throws Exception {
        // The template's pattern covers every daily rule index.
        JsonNode template = http("GET", core + "/_template/rules_template").get("rules_template");
        assertEquals("fmcore-*", template.get("template").asText());
        // Mapping type "0" of yesterday's index: metrics are longs and DBTABLE is a string.
        JsonNode mapping = http("GET", core + "/" + bucket(1) + "/_mapping").get(bucket(1)).get("mappings").get("0").get("properties");
        assertEquals("long", mapping.get("RUL_ARD_FIRED_TXN_BKTCNT").get("type").asText());
        assertEquals("string", mapping.get("DBTABLE").get("type").asText());
    }

    /** A row streamed to the RTM port is counted into today's rule documents; the oldest day past retention is purged. */
    @Test
    public void streamedRowsReachTheRulesAndPurgeOldBuckets() throws Exception {
        // Same fields a table row carries; slot 2 (rule 12) is both fired and alerted, so today's
        // rule 12 document should count 1 of each.
        IndexableMap row = new IndexableMap();
        row.put("CMX_TRAN_ID", 6L);
        row.put("CMX_CREATE_TIMESTAMP", daysAgo(0, 2));
        row.put("DBTABLE", "TDR_TRANSACTION");
        row.put("SMH_TRAN_TYPE", "TRX");
        row.put("RRF_BUILD_NUM", 1);
        row.put("RRF_RULE_DATA", rrf(new int[] {2}, new int[] {2}));
        // A one-thread client whose ObjectEncoder writes the map with Java serialization, sent
        // once and flushed.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel c) {
                    c.pipeline().addLast(new ObjectEncoder());
                }
            }).connect("127.0.0.1", rtmPort).sync().channel();
            ch.writeAndFlush(row).sync();
            JsonNode today = null;
            // Up to 100 tries, 100 ms apart, each refreshing the core node first;
            // ignore_unavailable lets the search answer before today's index exists.
            for (int i = 0; i < 100 && today == null; i++) {
                Thread.sleep(100);
                http("POST", core + "/_refresh");
                JsonNode hits;
                try {
                    hits = http("GET", core + "/" + bucket(0) + "/_search?q=_id:12&ignore_unavailable=true").path("hits").path("hits");
                } catch (IOException e) {
                    continue; // the day's index is created, its shard not yet started (503)
                }
                today = hits.size() > 0 ? hits.get(0).get("_source") : null;
            }
            assertEquals(1, today.get("RUL_ARD_FIRED_TXN_BKTCNT").asInt());
            assertEquals(1, today.get("RUL_ALRT_FIRED_TXN_BKTCNT").asInt());
            ch.close();
        } finally {
            group.shutdownGracefully();
        }
        // two buckets kept: today's and yesterday's
        JsonNode indices = http("GET", core + "/fmcore-*/_settings");
        assertTrue(indices.has(bucket(0)));
        assertTrue(indices.has(bucket(1)));
        assertFalse(indices.has(bucket(2)));
    }
}
