/*
 * Integration test of the analysis server's command line on its Lucene back end, over an in-memory
 * H2 database seeded with six transactions of three multi-org nodes. Setup swaps System.in for a
 * pipe and System.out for a buffer, captures log4j output in a string, starts the CLI connector on
 * its own thread and waits for the indexer thread to finish. type writes a line into the pipe and
 * waits for the prompt to come back; json then reads the file the named action wrote in the
 * working directory. Tests run in name order on shared state; the last one adds row 7, and exit
 * types exit, restores the streams and deletes the output files.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finance.fraud.dbms.ddlInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The analysis server's CLI on its Lucene back end, started as TAServerMain starts it with no
 * arguments, on a transaction table holding card (TRX) and payment (PAY) transactions of three
 * multi-org nodes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LuceneCliTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the server and
     * the sql helper share it.
     */
    private static final String URL = "jdbc:h2:mem:lucenecli;DB_CLOSE_DELAY=-1";
    /**
     * Each action writes its JSON to a file of its name plus ".txt" in the working directory; exit
     * deletes them all.
     */
    private static final String[] OUTPUTS = {"FindAction", "IndexAction", "TaxoFindAction", "TaxoIndexAction", "CountAction", "StatsAction"};
    private static final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the appender added in start; type returns the part written during one command.
     */
    private static final StringWriter log = new StringWriter();
    /**
     * Stands in for standard output; prompts counts the prompts printed into it.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Writing here feeds the CLI's System.in through a pipe.
     */
    private static PipedOutputStream keyboard;
    private static Thread cli;
    /**
     * The original streams, restored in exit.
     */
    private static InputStream in;
    private static PrintStream out;

    /**
     * Runs every statement on one fresh connection and statement.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + URL,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        // NORTH (GBC) and SOUTH (GBD) both belong to tenant 1, BANK (GB); scopeWindowsOfThePlugin
        // expects the scope tree built from this nesting.
        sql("INSERT INTO FCM_MULTI_ORG (MULTI_ORG_ID, MULTI_ORG_NAME, TENANT_MULTI_ORG_ID, MULTI_ORG_NODE_KEY) VALUES (1, 'BANK', NULL, 'GB'), (2, 'NORTH', 1, 'GBC'), (3, 'SOUTH', 1, 'GBD')",
            "INSERT INTO FCM_TRANSACTION_TYPE (TRANSACTION_ACRONYM, DESCRIPTION, TDR_TABLE_NAME, TRANSACTION_TYPE_ID) VALUES ('TRX', 'card', 'TDR_TRANSACTION', 1), ('PAY', 'payment', 'TDR_TRANSACTION', 2)",
            "INSERT INTO FCM_SEGMENT_DEFINITION (SEGMENT_ID, SEGMENT_ACRONYM, SEGMENT_ID_VERSION, SEGMENT_LENGTH, TENANT_MULTI_ORG_ID) VALUES (10, 'SMH', '01.00.00', 133, NULL)",
            "INSERT INTO FCM_FIELD_DEFINITION (FIELD_ID, SEGMENT_ID, FIELD_NAME, FIELD_LENGTH, FIELD_STARTING_POS, FIELD_BUSINESSNAME, SAS_INFORMAT, FIELD_RULE_ACCESSIBLE_IND) VALUES "
                + "(100, 10, 'SMH_TRAN_TYPE', 3, 0, NULL, '$CHAR3.', '1'), (101, 10, 'SMH_MULTI_ORG_NODE_KEY', 100, 3, NULL, '$CHAR100.', '1'), "
                + "(102, 10, 'CMX_TRAN_ID', 8, 103, NULL, 'F8.', '1'), (103, 10, 'AQC_BAL', 8, 111, NULL, 'F8.', '1'), (104, 10, 'RQO_PROC_UTC_DATETIME', 8, 119, NULL, 'F8.', '1'), "
                + "(105, 10, 'RRF_RULE_DATA', 1875, 127, NULL, '$CHAR1875.', '0'), (106, 10, 'SMH_MULTI_ORG_NAME', 40, 2002, NULL, '$CHAR40.', '1')",
            "INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, SMH_MULTI_ORG_NODE_KEY, SMH_TRAN_TYPE, AQC_BAL, FRAUD_IND) VALUES "
                + "(1, '2026-12-01 10:00:00', 'GB', 'TRX', 10.00, '0'), (2, '2026-12-02 10:00:00', 'GB', 'TRX', 250.00, '1'), "
                + "(3, '2026-12-03 10:00:00', 'GBC', 'TRX', 40.00, '0'), (4, '2026-12-04 10:00:00', 'GBC', 'PAY', 900.00, '1'), "
                + "(5, '2026-12-05 10:00:00', 'GBD', 'PAY', 75.50, '0'), (6, '2026-12-06 10:00:00', 'GBD', 'PAY', 5.00, '0')",
            // rule results, a column with no Lucene form: the row is indexed without it
            "UPDATE TDR_TRANSACTION SET RRF_RULE_DATA = X'80' WHERE CMX_TRAN_ID = 1",
            "UPDATE TDR_TRANSACTION SET SMH_MULTI_ORG_NAME = 'BANK'");
        tmp.create();
        System.setProperty("db.url", URL);
        System.setProperty("tdr.db.url", URL);
        System.setProperty("server.data.txt", tmp.getRoot().getPath());
        // a text column that is neither searched nor stored
        System.setProperty("index.searchable.fields.exclusions.txt", "SMH_MULTI_ORG_NAME");
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        in = System.in;
        out = System.out;
        keyboard = new PipedOutputStream();
        // A 64 KiB pipe buffer, more than the typed commands need.
        System.setIn(new PipedInputStream(keyboard, 65536));
        // Autoflush puts each prompt in the buffer at once, so prompts sees it without delay.
        System.setOut(new PrintStream(console, true));
        // as TAServerMain starts the analysis server without arguments
        ApplicationInitializer init = ApplicationInitializer.instance().init();
        init.getApplication().setAllCurrentSchema();
        init.getApplication().initUnconnectedModel();
        // runNow reads commands until exit, so it runs on its own thread while the test types.
        cli = new Thread(() -> new CliLuceneConnector(init, false, new CopyOnWriteArrayList<>()).runNow());
        cli.start();
        // Searches are only meaningful once the initial index is built.
        awaitIndexer();
    }

    private static void awaitIndexer() throws InterruptedException {
        // Looks for the thread up to 600 × 50 ms = 30 s, then joins it with no limit; if it is
        // never seen, setup goes on without waiting.
        for (int i = 0; i < 600; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("lu-indexer".equals(t.getName())) {
                    t.join();
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void exit() throws Exception {
        // exit must end the CLI within 20 s; the finally block restores the streams and cleans up
        // even if that fails.
        try {
            keyboard.write("exit\n".getBytes(StandardCharsets.UTF_8));
            keyboard.flush();
            cli.join(20000);
            assertFalse("exit ends the CLI", cli.isAlive());
        } finally {
            System.setIn(in);
            System.setOut(out);
            // Cleared so the exclusion does not reach other tests in the same JVM.
            System.clearProperty("index.searchable.fields.exclusions.txt");
            for (String name : OUTPUTS) {
                new File(name + ".txt").delete();
            }
            tmp.delete();
        }
    }

    private static int prompts() {
        // A limit of -1 keeps trailing empty strings, so "x tas%> y tas%> " splits into 3 parts,
        // giving 2 prompts.
        return console.toString().split("tas%> ", -1).length - 1;
    }

    /** Types one line at the prompt and waits for the prompt to come back. */
    private static String type(String line) throws Exception {
        // Counts taken before typing; polls up to 600 × 20 ms = 12 s for a new prompt, then
        // returns only the log text added by this line.
        int before = prompts();
        int logged = log.toString().length();
        keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
        for (int i = 0; i < 600 && prompts() == before; i++) {
            Thread.sleep(20);
        }
        assertTrue("the prompt comes back after " + line, prompts() > before);
        return log.toString().substring(logged);
    }

    /** The JSON an action wrote for the line. */
    private static JsonNode json(String line, String action) throws Exception {
        // Deleting the old file first means the JSON read always comes from this command, not an
        // earlier one.
        new File(action + ".txt").delete();
        type(line);
        return mapper.readTree(new String(Files.readAllBytes(new File(action + ".txt").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Transaction ids of the hits under "items", sorted and without duplicates.
     */
    private static TreeSet<Integer> ids(JsonNode hits) {
        TreeSet<Integer> ret = new TreeSet<>();
        hits.get("items").forEach(hit -> ret.add(hit.get("CMX_TRAN_ID").asInt()));
        return ret;
    }

    private static TreeSet<Integer> ids(Integer... ids) {
        return new TreeSet<>(java.util.Arrays.asList(ids));
    }

    /** Label counts of one facet dimension, and the fraud count of each when asked. */
    private static Map<String, String> facets(JsonNode tree, String dim) {
        Map<String, String> ret = new TreeMap<>();
        tree.path("children").forEach(d -> {
            if (dim.equals(d.get("name").asText())) {
                d.get("children").forEach(l -> ret.put(l.get("name").asText(), l.get("size") + "/" + l.get("subSize")));
            }
        });
        return ret;
    }

    /** Each command of the CLI writes the JSON its action computes from the indexed rows. */
    @Test
    public void cliCommandsWriteTheirActionsJson() throws Exception {
        type("help");
        assertTrue(console.toString().contains("-h,--tindex"));
        // Rows 4, 5 and 6 are the PAY rows; results are keyed by the query text.
        assertEquals(ids(4, 5, 6), ids(json("search -n TDR_TRANSACTION -q SMH_TRAN_TYPE:PAY", "FindAction").get("SMH_TRAN_TYPE:PAY")));

        JsonNode facets = json("facets -n TDR_TRANSACTION -sel SMH_TRAN_TYPE", "TaxoFindAction").get("*");
        assertEquals("{PAY=3/0, TRX=3/0}", facets(facets, "SMH_TRAN_TYPE").toString());
        assertEquals(6, facets.get("total").asInt());

        JsonNode counts = json("counts -n TDR_TRANSACTION", "CountAction");
        assertEquals(6, counts.get("numDocuments").asInt());
        JsonNode stats = json("stats -n TDR_TRANSACTION", "StatsAction");
        // Two transaction types and three node keys.
        assertEquals(2, stats.get("termCounts").get("SMH_TRAN_TYPE").get("termCount").asInt());
        assertEquals(3, stats.get("termCounts").get("SMH_MULTI_ORG_NODE_KEY").get("termCount").asInt());
        // a number field counts its values, not its lower-precision terms
        assertEquals(6, stats.get("termCounts").get("CMX_TRAN_ID").get("termCount").asInt());

        // a table loaded again under other names: plain, and with its taxonomy
        type("index -dbts TDR_TRANSACTION -n PLAIN");
        assertEquals(ids(1, 2, 3), ids(json("search -n PLAIN -q SMH_TRAN_TYPE:TRX", "FindAction").get("SMH_TRAN_TYPE:TRX")));
        type("tindex -dbts TDR_TRANSACTION -n TAXO");
        assertEquals("{GB=2/0, GBC=2/0, GBD=2/0}",
                facets(json("facets -n TAXO -sel SMH_MULTI_ORG_NODE_KEY", "TaxoFindAction").get("*"), "SMH_MULTI_ORG_NODE_KEY").toString());

        // a bad command: the parser's message, and the prompt again
        assertTrue(type("index -dbts").contains("Missing argument for option: dbts"));
        assertTrue(type("bogus -n TDR_TRANSACTION").contains("Unrecognized option: -bogus"));
    }

    /** Query parsing: text terms, numeric and date ranges, boolean operators, several queries at once. */
    @Test
    public void queriesOnTextNumbersAndDates() throws Exception {
        // Several quoted queries in one command; each answer is keyed by its URL-encoded text ([
        // as %5B, ] as %5D, { as %7B, space as %20). The inclusive balance range keeps rows 2
        // (250), 3 (40) and 5 (75.50); the exclusive one drops both ends, leaving 5.
        JsonNode found = json("search -n TDR_TRANSACTION -q \"AQC_BAL:[40 TO 250]\" \"AQC_BAL:{40 TO 250}\" "
                + "\"RQO_PROC_UTC_DATETIME:[2026-12-03 TO 2026-12-05]\" \"SMH_TRAN_TYPE:TRX AND FRAUD_IND:0\" CMX_TRAN_ID:6", "FindAction");
        assertEquals(ids(2, 3, 5), ids(found.get("AQC_BAL:%5B40%20TO%20250%5D")));
        assertEquals(ids(5), ids(found.get("AQC_BAL:%7B40%20TO%20250%7D")));
        assertEquals(ids(3, 4), ids(found.get("RQO_PROC_UTC_DATETIME:%5B2026-12-03%20TO%202026-12-05%5D")));
        // TRX rows with fraud flag 0 are rows 1 and 3.
        assertEquals(ids(1, 3), ids(found.get("SMH_TRAN_TYPE:TRX%20AND%20FRAUD_IND:0")));
        assertEquals(ids(6), ids(found.get("CMX_TRAN_ID:6")));
    }

    /** Facet counts add up to the rows; with risk each label also counts its fraud; a query narrows both. */
    @Test
    public void facetAndRatioCounts() throws Exception {
        // With -r each label also counts its fraud rows: PAY has row 4 and TRX row 2; fraud flag 1
        // covers rows 2 and 4, both fraud.
        JsonNode all = json("facets -n TDR_TRANSACTION -sel SMH_TRAN_TYPE,FRAUD_IND -r", "TaxoFindAction").get("*");
        assertEquals("{PAY=3/1, TRX=3/1}", facets(all, "SMH_TRAN_TYPE").toString());
        assertEquals("{0=4/0, 1=2/2}", facets(all, "FRAUD_IND").toString());
        // The query narrows the facets to TRX rows: GB holds rows 1 and 2 (row 2 fraud), GBC holds
        // row 3.
        JsonNode card = json("facets -n TDR_TRANSACTION -q SMH_TRAN_TYPE:TRX -sel SMH_MULTI_ORG_NODE_KEY -r", "TaxoFindAction")
                .get("SMH_TRAN_TYPE:TRX");
        assertEquals("{GB=2/1, GBC=1/0}", facets(card, "SMH_MULTI_ORG_NODE_KEY").toString());
        // a text neither searched nor stored has no term to find, but its facet counts
        assertEquals("{BANK=6/0}", facets(json("facets -n TDR_TRANSACTION -sel SMH_MULTI_ORG_NAME", "TaxoFindAction").get("*"), "SMH_MULTI_ORG_NAME").toString());
        assertEquals(ids(), ids(json("search -n TDR_TRANSACTION -q SMH_MULTI_ORG_NAME:BANK", "FindAction").get("SMH_MULTI_ORG_NAME:BANK")));
    }

    /** The plug-in's windows: one per multi-org node, nested by key, each limiting counts and totals. */
    @Test
    public void scopeWindowsOfThePlugin() throws Exception {
        // Logged while setup built the index; each node shows its own row count, with GBC and GBD
        // nested under GB.
        assertTrue(log.toString(), log.toString().contains("Scope Tree:\nGB(2)\n  GBC(2)\n  GBD(2)\n"));
        // Window GBD limits both the total and the facets to rows 5 and 6, both PAY and not fraud.
        JsonNode south = json("facets -n TDR_TRANSACTION -sel SMH_TRAN_TYPE -w GBD -r", "TaxoFindAction").get("*");
        assertEquals(2, south.get("total").asInt());
        assertEquals("{PAY=2/0}", facets(south, "SMH_TRAN_TYPE").toString());
        // an unknown window counts nothing
        assertEquals("{}", facets(json("facets -n TDR_TRANSACTION -sel SMH_TRAN_TYPE -w XX", "TaxoFindAction").get("*"), "SMH_TRAN_TYPE").toString());
    }

    /** A scheduled re-index builds a standby copy and swaps it in; searches then see the new rows. */
    @Test
    public void snapshotSwapAfterReindex() throws Exception {
        // Row 7 is a PAY row; running the cron directly re-indexes at once instead of waiting for
        // the schedule.
        sql("INSERT INTO TDR_TRANSACTION (CMX_TRAN_ID, RQO_PROC_UTC_DATETIME, SMH_MULTI_ORG_NODE_KEY, SMH_TRAN_TYPE, AQC_BAL, FRAUD_IND) VALUES (7, '2026-12-07 10:00:00', 'GBC', 'PAY', 60.00, '1')");
        ApplicationInitializer.instance().getBean(TaxoIndexActionSpringCron.class).run();
        assertEquals(ids(4, 5, 6, 7), ids(json("search -n TDR_TRANSACTION -q SMH_TRAN_TYPE:PAY", "FindAction").get("SMH_TRAN_TYPE:PAY")));
        assertEquals(7, json("counts -n TDR_TRANSACTION", "CountAction").get("numDocuments").asInt());
        // After the swap the data folder holds only the TASDB_0 directory.
        assertEquals("[TASDB_0]", new TreeSet<>(java.util.Arrays.asList(tmp.getRoot().list())).toString());

        // a schema that an earlier run left on disk is built again in its place
        assertTrue(new File(tmp.getRoot(), "OTHER").mkdir() && new File(tmp.getRoot(), "OTHER/old").createNewFile());
        type("index -dbts TDR_TRANSACTION -sc OTHER");
        assertEquals(ids(4, 5, 6, 7), ids(json("search -n TDR_TRANSACTION -sc OTHER -q SMH_TRAN_TYPE:PAY", "FindAction").get("SMH_TRAN_TYPE:PAY")));
    }
}
