/*
 * Runs the Clean command-line tool against a temporary data folder laid out like the analysis
 * server's. Console answers are fed through a swapped System.in and output is captured from
 * System.out. Cleaning is driven either by name-and-answer argument pairs or by answers read from
 * the console, and each case then compares what is left in the folder with an expected set. One
 * case starts an embedded Elasticsearch node so the Explore store is removed from a real cluster.
 */
package com.ralnoro.finance.fraud.txserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CleanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;

    @BeforeClass
    public static void databases() {
        System.setProperty("db.url", "jdbc:h2:mem:clean");
        System.setProperty("tdr.db.url", "jdbc:h2:mem:clean");
    }

    /** A data folder as the analysis server leaves it: Lucene, FMCORE with feature and rule indices, state files. */
    @Before
    public void dataFolder() throws Exception {
        data = tmp.newFolder("data");
        // Clean finds the data folder through this property, and TemporaryFolder gives each case a
        // new one.
        System.setProperty("server.data.txt", data.getPath());
        for (String dir : new String[] {"TASDB_0/index", "FMCORE/fgdb-2026.12.01", "FMCORE/fmcore-2026.12.01", "FMCORE/nodes"}) {
            new File(data, dir).mkdirs();
        }
        new File(data, "fga.state").createNewFile();
        new File(data, "rules.state").createNewFile();
    }

    /**
     * Paths are relative to the data folder, with directories ending in "/" and the folder itself
     * as "". The sorted set makes comparisons independent of listing order.
     */
    private TreeSet<String> left() {
        TreeSet<String> ret = new TreeSet<String>();
        for (File f : org.apache.commons.io.FileUtils.listFilesAndDirs(data, org.apache.commons.io.filefilter.TrueFileFilter.TRUE,
                org.apache.commons.io.filefilter.TrueFileFilter.TRUE)) {
            ret.add(data.toURI().relativize(f.toURI()).getPath());
        }
        return ret;
    }

    private static String clean(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams are restored in finally even when Clean throws, so later cases read and
        // print normally.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            Clean.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Clean from its command line deletes the stores answered Y, here the Lucene one, and nothing else. */
    @Test
    public void cleanDeletesTheGuidedRulesStoreItIsToldTo() {
        // The console input is empty, so every decision comes from the arguments, grdb Y and fgdb
        // N. The printed line names the deleted folder's full path.
        String printed = clean("", "grdb", "Y", "fgdb", "N");
        assertTrue(printed, printed.contains("[PASSED] Deleted " + new File(data, "TASDB_0")));
        assertEquals(new TreeSet<String>(Arrays.asList("", "FMCORE/", "FMCORE/fgdb-2026.12.01/", "FMCORE/nodes/",
                "FMCORE/fmcore-2026.12.01/", "fga.state", "rules.state")), left());
    }

    /** Asked on the console, feature and rule stores go by their index name prefix with their state files; FMCORE itself stays. */
    @Test
    public void interactiveAnswersDeleteFeatureAndRuleIndices() {
        // These six console answers remove the two dated FMCORE index folders and both state
        // files, while TASDB_0 and FMCORE/nodes stay.
        clean("y\nn\ny\nn\ny\nn\n");
        assertEquals(new TreeSet<String>(Arrays.asList("", "FMCORE/", "FMCORE/nodes/", "TASDB_0/", "TASDB_0/index/")), left());

        clean("n\n");
        // After a run answering just "n", this second round of answers also removes FMCORE and its
        // nodes folder, leaving only the Lucene store.
        clean("y\nn\nn\ny\nn\nn\n");
        assertEquals(new TreeSet<String>(Arrays.asList("", "TASDB_0/", "TASDB_0/index/")), left());
    }

    /** Arguments not in name and answer pairs only print the usage. */
    @Test
    public void oddArgumentsPrintUsage() {
        String printed = clean("", "grdb");
        assertTrue(printed, printed.contains("Parameters: [grdb <Y|y|N|n>]"));
        // TASDB_0 is still present, so nothing was deleted.
        assertTrue(left().contains("TASDB_0/"));
    }

    /** The Explore store is asked for too: its indices and template go from the cluster, then its state file. */
    @Test
    public void exploreStoreIsDeletedFromItsCluster() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port for the node's transport.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File state = new File(data, "explore.state");
        state.createNewFile();
        // These properties give Clean the port and cluster name to reach and the location of the
        // Explore state file.
        System.setProperty("explore.index.port.txt", String.valueOf(port));
        System.setProperty("explore.index.cluster.name.txt", "explore-test");
        System.setProperty("explore.statefile.location.txt", state.getPath());
        // The embedded node has HTTP off and listens only on the loopback transport port, under
        // the same cluster name Clean is given.
        Node node = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
                .put("path.home", tmp.newFolder("es").getPath()).put("cluster.name", "explore-test")
                .put("network.host", "127.0.0.1").put("transport.tcp.port", port).put("http.enabled", false)).node();
        try {
            Client es = node.client();
            // as the Explore server leaves its cluster: its template and a dated index
            es.admin().indices().preparePutTemplate("explore_template").setTemplate("esdb-*").get();
            es.admin().indices().prepareCreate("esdb-2026.12.01").get();
            // An index outside the esdb- prefix must survive the cleaning.
            es.admin().indices().prepareCreate("other").get();
            clean("", "esdb", "Y");
            assertFalse(es.admin().indices().prepareExists("esdb-2026.12.01").get().isExists());
            assertTrue(es.admin().indices().prepareExists("other").get().isExists());
            assertTrue(es.admin().indices().prepareGetTemplates("explore_template").get().getIndexTemplates().isEmpty());
            assertFalse(state.exists());
        } finally {
            // The node is closed and the properties cleared, so no later case sees this cluster.
            node.close();
            System.clearProperty("explore.index.port.txt");
            System.clearProperty("explore.index.cluster.name.txt");
            System.clearProperty("explore.statefile.location.txt");
        }
    }
}
