/*
 * Starts the scoring engine from its Spring XML configurations on free ports and exercises it end
 * to end. Requests built with the default message API go over a socket client, and the tests check
 * return codes, score segments, JMX statistics, stored rows, alerts and the JMS message sent on
 * XAMS.ALERTS. Settings reach the engine through system properties set before each context is
 * created, and the installer prepares each database first. Two further tests build an engine or a
 * connector by hand, to check executor resubmission and listening that follows the cluster role.
 */
package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.util.CredentialsStore;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.TextMessage;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class EngineTest {
    /**
     * The default message API, used throughout to read and write fields by name.
     */
    private static final MessageAPI API = MessageAPI.getDefault();

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is closed and only
     * the number is returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds a request with an SMH header carrying type, response-required flag "1", org name
     * GLOBAL and client tran type, then RQO and AQC segments with the balance. Each field is set
     * after the segment that holds it is added. The client tran type tells requests apart and
     * orders the stored rows later.
     */
    private static ClientTransaction request(String tranType, long clientTranType, double balance) {
        ClientTransaction txn = new ClientTransaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, tranType);
        API.getField("smh_resp_req").setString(txn, "1");
        API.getField("smh_multi_org_name").setString(txn, "GLOBAL");
        API.getField("smh_client_tran_type").setLong(txn, clientTranType);
        txn.addSegment(SegmentType.RQO);
        txn.addSegment(SegmentType.AQC);
        API.getField("aqc_bal").setDouble(txn, balance);
        return txn;
    }

    /**
     * Decodes one field to text, trimmed both by decodeTrim and again by trim.
     */
    private static String text(ClientTransaction txn, String field) {
        StringBuilder sb = new StringBuilder();
        API.getField(field).decodeTrim(txn, sb);
        return sb.toString().trim();
    }

    /** The engine's job: started from ose.xml, it scores what is sent to its socket and counts it. */
    @Test
    public void engineScoresTransactionsSentToItsSocket() throws Exception {
        // The ports are set as properties before the Spring context is created below, so it starts
        // on them.
        int port = freePort(), jmxPort = freePort();
        System.setProperty("ose.port", Integer.toString(port));
        System.setProperty("ose.jmxPort", Integer.toString(jmxPort));
        System.setProperty("ose.jms.port", Integer.toString(freePort()));
        System.setProperty("ose.sor.url", "jdbc:db2:mem:engine;DB_CLOSE_DELAY=-1");
        // The sor schema is installed into the in-memory database named engine before the engine
        // starts.
        ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1",
                "--username=sa", "--password=sa", "--contexts=sor", "update"});

        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose.xml");
        OSE ose = spring.getBean("ose", OSE.class);
        ose.start(new OSE.Main());
        OSESocketClient client = new OSESocketClient(new OSESocketClientConfig("localhost", port));
        client.setMessageApiEncoding(MessageApiEncoding.getDefault());
        client.start();
        try {
            // a and b differ in client tran type and balance, and the test expects their scores to
            // differ; bad uses type XYZ, which is not in the model.
            ClientTransaction a = request("TRX", 1, 100.25), b = request("TRX", 2, 9999.5), bad = request("XYZ", 3, 1);
            client.send(a);
            client.send(b);
            client.send(bad);
            // Return code "00" and an RRR segment mark a scored reply.
            assertEquals("00", text(a, "smh_rtn_code"));
            assertTrue(a.hasSegment(SegmentType.RRR));
            String scoresA = text(a, "rrr_score_1") + text(a, "rrr_score_2");
            String scoresB = text(b, "rrr_score_1") + text(b, "rrr_score_2");
            assertNotEquals(scoresA, scoresB);
            // The engine fills smh_multi_org_id from the GLOBAL name sent in the request, here as
            // 1.
            assertEquals(1, API.getField("smh_multi_org_id").getLong(a));
            // a transaction type the tree does not know is refused: answered, but not scored
            assertEquals("", text(bad, "smh_rtn_code"));
            assertFalse(bad.hasSegment(SegmentType.RRR));

            // The JMX login uses operator/operator, and the bean name comes from the engine's own
            // config.
            OSEJMXClient jmx = new OSEJMXClient(OSEJMXClient.getJMXServiceURL("localhost", jmxPort),
                    new ObjectName(ose.config.mbeanName), "operator", "operator", false);
            OSEStats stats = jmx.getProxy().getStats(".*", 2, true);
            jmx.close();
            // All three requests count as processed, and the unknown type is the single failure.
            assertEquals(3, stats.getNumTransProcessed());
            assertEquals(1, stats.getNumTransFailed());
        } finally {
            // Teardown runs in the finally even after a failed assertion: client first, then
            // engine, then the Spring context.
            client.shutdown();
            ose.shutdown();
            spring.close();
        }
    }

    /**
     * Renders each row as comma-separated columns followed by ';', so a whole result compares as
     * one string; an empty result gives "".
     */
    private static String query(Statement s, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * The engine's storing and alerting: each transaction lands in its table and _VXX table, which the
     * REST routes' model reads back with the shipped metadata; a fired rule opens one alert per
     * entity, which later transactions update, and tells XAMS; a transaction of an unknown multi-org
     * is stored, with no rules.
     */
    @Test
    public void transactionsAreStoredAndFiredRulesRaiseAlerts() throws Exception {
        int port = freePort();
        System.setProperty("ose.port", Integer.toString(port));
        System.setProperty("ose.jmxPort", Integer.toString(freePort()));
        System.setProperty("ose.jms.port", Integer.toString(freePort()));
        System.setProperty("ose.sor.url", "jdbc:db2:mem:stored;DB_CLOSE_DELAY=-1");
        // Set for this test only and cleared in the finally, so later tests start without it.
        System.setProperty("ose.alertScore", "0");
        String url = "jdbc:h2:mem:stored;DB_CLOSE_DELAY=-1";
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + url, "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(url, "sa", "sa"); Statement s = c.createStatement()) {
            // The metadata script runs before the engine starts, so the engine sees it from the
            // start.
            s.execute("RUNSCRIPT FROM 'classpath:ose-metadata.sql'");
        }
        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose.xml");
        OSE ose = spring.getBean("ose", OSE.class);
        ose.start(new OSE.Main());
        OSESocketClient client = new OSESocketClient(new OSESocketClientConfig("localhost", port));
        client.setMessageApiEncoding(MessageApiEncoding.getDefault());
        client.start();
        // Attaches to the engine's in-VM broker named ose; create=false makes it join the existing
        // broker rather than start one, and a receive waits up to 10 seconds.
        JmsTemplate xams = new JmsTemplate(new ActiveMQConnectionFactory("vm://ose?create=false"));
        xams.setReceiveTimeout(10000);
        try (Connection c = DriverManager.getConnection(url, "sa", "sa"); Statement s = c.createStatement()) {
            // first and second share account A-1 through the HCT segment; stranger is sent with
            // the unknown org name NOPE.
            ClientTransaction first = request("TRX", 1, 10), second = request("TRX", 2, 20), stranger = request("TRX", 3, 30);
            for (ClientTransaction t : new ClientTransaction[] {first, second}) {
                t.addSegment(SegmentType.HCT);
                API.getField("hct_acct_id").setString(t, "A-1");
            }
            // The V01 buffer is the segment's fixed length plus 8 bytes of variable data. The
            // build number and data length are set after adding, and the last 8 bytes are copied
            // into the same array passed to addSegment.
            byte[] v01 = new byte[API.getSegment(SegmentType.V01).getLength() + 8];
            first.addSegment(SegmentType.V01, v01, true);
            API.getField("v01_build_num").setLong(first, 1);
            API.getField("v01_variable_data_length").setLong(first, 8);
            System.arraycopy("PARIS  3".getBytes("US-ASCII"), 0, v01, v01.length - 8, 8);
            API.getField("smh_multi_org_name").setString(stranger, "NOPE");
            client.send(first);
            client.send(second);
            client.send(stranger);

            // the alerted ones at once, on the alert's database transaction; the other in the next batch
            assertEquals("1,ACCT,A-1,ACTIVE,0,10,100,1," + text(second, "rrr_score_1") + ";",
                    query(s, "SELECT ALERT_ID, ALERT_TYPE, ENTITY_VALUE, ALERT_STATUS, ALERT_VERSION_NBR, QUEUE_ID, RULE_ID, RULE_VERSION_NBR, FRAUD_SCORE_1 FROM FCM_ALERT"));
            String actions = query(s, "SELECT ALERT_ID, ACTION_TYPE, QUEUE_ID FROM FCM_ALERT_ACTION ORDER BY ACTION_TIMESTAMP");
            // The alert shows OPEN followed by exactly one change action, whose type may be any of
            // the three the pattern allows.
            assertTrue(actions, actions.matches("1,OPEN,10;1,(SCORE_CHANGED|HWM_CHANGED|AMT_CHANGED),10;"));
            TextMessage sent = (TextMessage)xams.receive("XAMS.ALERTS");
            assertTrue(sent.getText(), sent.getText().contains("alert_type=ACCT\nentity_value=A-1\n"));
            assertTrue(sent.getText().contains("rules=100.1"));

            // Polls up to 50 times at 100 ms, about five seconds, until three rows appear.
            // "".split(";") has length 1, so an empty table keeps the loop going.
            String stored = "";
            for (int i = 0; i < 50 && stored.split(";").length < 3; i++) {
                Thread.sleep(100);
                stored = query(s, "SELECT SMH_CLIENT_TRAN_TYPE, SMH_MULTI_ORG_NAME, RRR_SCORE_1, AQC_BAL FROM TDR_TRANSACTION ORDER BY SMH_CLIENT_TRAN_TYPE");
            }
            // stranger is stored under NOPE with its own score, and each balance comes back with
            // two decimals.
            assertEquals("1,GLOBAL," + text(first, "rrr_score_1") + ",10.00;2,GLOBAL," + text(second, "rrr_score_1") + ",20.00;3,NOPE,"
                    + text(stranger, "rrr_score_1") + ",30.00;", stored);
            // Only first carried V01, so exactly one VXX row with id 01 joins back to its
            // transaction by id and timestamp.
            assertEquals("1,A,1,01,5041524953202033;", query(s, "SELECT t.SMH_CLIENT_TRAN_TYPE, ENCODING, VXX_BUILD_NUM, VXX_UVR_ID, RAWTOHEX(SEGMENT_DATA) "
                    + "FROM TDR_TRANSACTION_VXX v JOIN TDR_TRANSACTION t ON t.CMX_TRAN_ID = v.CMX_TRAN_ID AND t.RQO_PROC_UTC_DATETIME = v.RQO_PROC_UTC_DATETIME WHERE VXX_UVR_ID = '01'"));

            // the REST routes read these rows with their user variable segments, by txserver-metadata.sql's template V##
            s.execute("RUNSCRIPT FROM 'classpath:txserver-metadata.sql'");
            // Keys for every stored row, so the model's read can be checked against all three.
            List<TransactionUniqueKey> keys = new ArrayList<>();
            try (ResultSet rs = s.executeQuery("SELECT CMX_TRAN_ID, RQO_PROC_UTC_DATETIME FROM TDR_TRANSACTION")) {
                while (rs.next()) {
                    keys.add(new TransactionUniqueKey().setCmxTranId(rs.getLong(1)).setRqoProcUtcDateTime(rs.getTimestamp(2)));
                }
            }
            // Both data sources the framework XML reads, db and tdr.db, point at this test's
            // database.
            Properties dbs = new Properties();
            for (String db : new String[] {"db", "tdr.db"}) {
                dbs.put(db + ".url", url);
                dbs.put(db + ".user", "sa");
                dbs.put(db + ".pass", "sa");
            }
            // The configurer resolves the framework XML's placeholders from these properties; it
            // is registered before load and refresh, so the values are in place when beans are
            // created.
            PropertySourcesPlaceholderConfigurer settings = new PropertySourcesPlaceholderConfigurer();
            settings.setProperties(dbs);
            try (GenericXmlApplicationContext framework = new GenericXmlApplicationContext()) {
                framework.addBeanFactoryPostProcessor(settings);
                framework.load("classpath:com/ralnoro/finserv/common/framework/sefm_framework-data.xml");
                framework.refresh();
                TypeModel model = framework.getBean(TypeModel.class);
                model.init();
                // All three stored rows come back, including the one under NOPE.
                assertEquals(3, model.getTransactionModel().getAll(Arrays.asList("AQC_BAL"), keys, 10, true,
                        model.getTransactionTypeModel().getByKey("TRX")).size());
            }
        } finally {
            client.shutdown();
            ose.shutdown();
            spring.close();
            // Clearing alertScore keeps it from reaching later tests.
            System.clearProperty("ose.alertScore");
        }
    }

    /** Started from ose-omr.xml, the engine takes its credentials from the metadata server (the stand-in) and opens its databases and JMX with them. */
    @Test
    public void engineTakesItsCredentialsFromTheMetadataServer() throws Exception {
        int port = freePort(), jmxPort = freePort();
        System.setProperty("ose.port", Integer.toString(port));
        System.setProperty("ose.jmxPort", Integer.toString(jmxPort));
        System.setProperty("ose.sor.url", "jdbc:db2:mem:omr;DB_CLOSE_DELAY=-1");
        ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=jdbc:h2:mem:omr;DB_CLOSE_DELAY=-1",
                "--username=sa", "--password=sa", "--contexts=sor", "update"});
        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose-omr.xml");
        OSE ose = spring.getBean("ose", OSE.class);
        ose.start(new OSE.Main());
        try {
            CredentialsStore store = spring.getBean("credentialsStore", CredentialsStore.class);
            // The SOR credentials come from the credentials store bean that ose-omr.xml defines.
            assertEquals("DefaultAuth OSE SOR GRP", store.getCredentials(UserType.SOR)._identityName);
            OSEJMXClient jmx = new OSEJMXClient(OSEJMXClient.getJMXServiceURL("localhost", jmxPort),
                    new ObjectName(ose.config.mbeanName), "operator", "operator", false);
            // JMX accepts the operator login, and no transaction has been sent, so the count is 0.
            assertEquals(0, jmx.getProxy().getStats(".*", 2, true).getNumTransProcessed());
            jmx.close();
        } finally {
            ose.shutdown();
            spring.close();
        }
    }

    /** A full executor rejects; the engine waits and submits again until it is taken. */
    @Test
    public void rejectedTransactionsAreSubmittedAgain() throws Exception {
        // Built by hand without Spring; the test itself sets the encoding, resubmit pause,
        // executor and stats.
        OSE ose = new OSE(null, null, new Connector[0], null);
        ose.messageApiEncoding = MessageAPIEncoding.getDefault();
        ose.config.setRealtimeResubmitPause(1);
        // One thread and a queue of one: the first task runs, the second waits in the queue and
        // the third is rejected until a slot frees.
        ose.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        // Stats is an inner class, so it is created through this engine instance.
        ose.stats = ose.new Stats();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        Action slow = new Action() {
            @Override public void execute(Transaction txn) {
                // Each action blocks until the latch opens or 5 seconds pass, and ignores
                // interruption.
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                ran.incrementAndGet();
            }
        };
        ose.submitToExecutor(new ServerTransaction(ose, slow));
        ose.submitToExecutor(new ServerTransaction(ose, slow));
        // The third submission runs on its own thread because it keeps retrying, and so blocks,
        // until the executor takes it.
        Thread third = new Thread(() -> ose.submitToExecutor(new ServerTransaction(ose, slow)));
        third.start();
        Thread.sleep(200);
        assertTrue(third.isAlive());          // still retrying: one running, one queued
        release.countDown();
        // Opening the latch lets the running and queued tasks finish, so the retrying submission
        // is accepted and its thread ends.
        third.join(5000);
        ose.executor.shutdown();
        ose.executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(3, ran.get());
        // All three actions ran, and the engine-run statistic counted each one.
        assertEquals(3, ose.stats.engineRun.count());
    }

    /** A connector for one role listens only while its member has that role. */
    @Test
    public void connectorFollowsTheClusterRole() throws Exception {
        int port = freePort();
        SocketConnector c = new SocketConnector();
        c.getConfig().setPort(port);
        // The connector serves the FOLLOWER role.
        c.setClusterRole(Cluster.Role.FOLLOWER);
        // While the member is leader nothing listens; switching to follower opens the port, and
        // switching back closes it again.
        c.clusterRoleChanged(Cluster.Role.LEADER);
        assertFalse(listening(port));
        c.clusterRoleChanged(Cluster.Role.FOLLOWER);
        assertTrue(listening(port));
        c.clusterRoleChanged(Cluster.Role.LEADER);
        assertFalse(listening(port));
    }

    /**
     * True when a TCP connection to the port succeeds; any exception counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
