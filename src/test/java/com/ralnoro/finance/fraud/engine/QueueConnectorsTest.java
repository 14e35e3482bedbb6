/*
 * Starts one engine from ose-queues.xml for the whole class and talks to it as an outside client
 * would: JMS through an ActiveMQ connection and MQ through the IBM MQ classes, both aimed at the
 * broker port the engine is given. Each test encodes the same TRX request a socket client sends
 * and checks that the reply has return code 00. It then polls TDR_TRANSACTION to see each
 * transaction stored with its own id. Input that is no transaction is put on each request queue
 * first, so the tests also show that later requests are still answered. One test stops the
 * registered broker and waits for the MQ connector to serve requests again.
 */
package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.engine.action.client.SendToMQAction;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.examples.TransactionWriter;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Message;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

/**
 * The engine of ose-queues.xml answers on its JMS and MQ queues, as a client in another process sends to them, and
 * processes what they take as it processes a socket transaction.
 */
public class QueueConnectorsTest {
    private static final MessageAPI API = MessageAPI.getDefault();
    /**
     * H2 URL used to install the schemas and to read TDR_TRANSACTION; DB_CLOSE_DELAY=-1 keeps the
     * database alive between those connections.
     */
    private static final String DB = "jdbc:h2:mem:queues;DB_CLOSE_DELAY=-1";
    /**
     * Shared by every test; set in start() and closed in stop().
     */
    private static GenericXmlApplicationContext spring;
    /**
     * ActiveMQ TCP URL of the broker port, used by the JMS test.
     */
    private static String broker;
    /**
     * Given to the engine as ose.jms.port and used by both the JMS and the MQ clients.
     */
    private static int brokerPort;

    private static int port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Each port is a fresh free one from port(), and all are set before the context reads
        // ose-queues.xml.
        System.setProperty("ose.port", Integer.toString(port()));
        System.setProperty("ose.jmxPort", Integer.toString(port()));
        brokerPort = port();
        System.setProperty("ose.jms.port", Integer.toString(brokerPort));
        System.setProperty("ose.sor.url", "jdbc:db2:mem:queues;DB_CLOSE_DELAY=-1");
        // Installs the sor and tdr schemas, then loads /ose-metadata.sql into the same database,
        // all before the engine starts.
        for (String context : new String[] {"sor", "tdr"}) {
            ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=" + DB,
                    "--username=sa", "--password=sa", "--contexts=" + context, "update"});
        }
        try (Connection c = DriverManager.getConnection(DB, "sa", "sa")) {
            RunScript.execute(c, new InputStreamReader(QueueConnectorsTest.class.getResourceAsStream("/ose-metadata.sql"), StandardCharsets.UTF_8));
        }
        spring = new GenericXmlApplicationContext("classpath:ose-queues.xml");
        spring.getBean("ose", OSE.class).start(new OSE.Main());
        // Points at the same port the engine was given as ose.jms.port.
        broker = "tcp://localhost:" + brokerPort;
    }

    @AfterClass
    public static void stop() {
        spring.getBean("ose", OSE.class).shutdown();
        spring.close();
    }

    /** A card transaction of the account, as a socket client sends one. */
    private static <T extends Transaction> T request(T txn, String account) {
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, "TRX");
        API.getField("smh_multi_org_name").setString(txn, "GLOBAL");
        txn.addSegment(SegmentType.RQO);
        txn.addSegment(SegmentType.HCT);
        // stored() later searches on this account id.
        API.getField("hct_acct_id").setString(txn, account);
        return txn;
    }

    /** The transaction ids stored in the account's rows, once the batch that writes them is committed. */
    private static Set<Long> stored(String account) throws Exception {
        // Polls up to 50 times at 100 ms (about 5 seconds) and stops at the first read that finds
        // any row. An empty set means nothing was stored in time.
        Set<Long> ids = new HashSet<Long>();
        for (int i = 0; i < 50 && ids.isEmpty(); i++) {
            Thread.sleep(100);
            try (Connection c = DriverManager.getConnection(DB, "sa", "sa");
                 PreparedStatement select = c.prepareStatement("SELECT CMX_TRAN_ID FROM TDR_TRANSACTION WHERE HCT_ACCT_ID = ?")) {
                select.setString(1, account);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    /**
     * Encodes the transaction with the naked codec and ALL_INTERNAL content; the replies are
     * decoded with the same codec.
     */
    private static byte[] encode(Transaction txn) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        TransactionCodec.NAKED.encode(new TransactionWriter.OutputStreamAdapter(body), txn, MessageContent.ALL_INTERNAL);
        return body.toByteArray();
    }

    /**
     * Appends the field's text, trimmed by decodeTrim, to a new builder and returns it.
     */
    private static String text(Transaction txn, String field) {
        StringBuilder sb = new StringBuilder();
        API.getField(field).decodeTrim(txn, sb);
        return sb.toString();
    }

    @Test
    public void jmsRequestsAreScoredAndAnsweredUnderTheirMessageIdsAndOtherMessagesDropped() throws Exception {
        // receiveSelected waits up to 10 seconds for each reply and returns null if none comes.
        JmsTemplate jms = new JmsTemplate(new ActiveMQConnectionFactory(broker));
        jms.setReceiveTimeout(10000);
        // A text message that is no encoded transaction goes first; only the two requests after it
        // are expected to be answered.
        jms.convertAndSend("OSE.JMS.REQUESTS", "not a transaction");
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            byte[] body = encode(request(new Transaction(MessageApiEncoding.getDefault()), "JMS-" + i));
            // The one-slot array lets the lambda hand back the message it made, so its JMS message
            // id, set by the provider on send, can be read afterwards.
            Message[] sent = new Message[1];
            jms.send("OSE.JMS.REQUESTS", session -> {
                BytesMessage m = session.createBytesMessage();
                m.writeBytes(body);
                return sent[0] = m;
            });
            ids[i] = sent[0].getJMSMessageID();
        }
        for (String id : ids) {
            // Selects each reply by a JMSCorrelationID equal to its request's message id, so the
            // two replies may arrive in either order.
            BytesMessage reply = (BytesMessage)jms.receiveSelected("OSE.JMS.REPLIES", "JMSCorrelationID = '" + id + "'");
            assertNotNull(id, reply);
            // Sizes the buffer from the reply's body length before reading the body.
            byte[] bytes = new byte[(int)reply.getBodyLength()];
            reply.readBytes(bytes);
            Transaction scored = new Transaction(MessageApiEncoding.getDefault());
            assertTrue(TransactionCodec.NAKED.decode(scored, new ByteArrayInputStream(bytes)));
            // Success is return code 00, and the reply must also carry an RRR segment.
            assertEquals("00", text(scored, "smh_rtn_code"));
            assertTrue(scored.hasSegment(SegmentType.RRR));
        }
        // stored as a socket transaction is, each with its own id
        Set<Long> ids0 = stored("JMS-0"), ids1 = stored("JMS-1");
        // Exactly one row per account, and the two ids differ.
        assertEquals(1, ids0.size());
        assertEquals(1, ids1.size());
        assertFalse(ids0.equals(ids1));
    }

    /**
     * Client of the engine's MQ queues: requests go to OSE.MQ.REQUESTS and answers are read from
     * OSE.MQ.REPLIES, both on queue manager OSE at the broker port.
     */
    private static SendToMQAction mqClient() throws Exception {
        MessageQueueConfig send = new MessageQueueConfig();
        send.setQueueManager("OSE");
        send.setPort(brokerPort);
        send.setQueueName("OSE.MQ.REQUESTS");
        MessageQueueConfig reply = new MessageQueueConfig();
        reply.setQueueManager("OSE");
        reply.setPort(brokerPort);
        reply.setQueueName("OSE.MQ.REPLIES");
        SendToMQAction client = new SendToMQAction(send, reply);
        client.setWaitInterval(5);
        // Started before use; callers shut it down after their requests.
        client.start(new StartContext(MessageApiEncoding.getDefault()));
        return client;
    }

    /**
     * The client type is set in smh_client_tran_type and also names the account, so type 9 makes
     * account MQ-9. The MQ test checks the type comes back in the reply.
     */
    private static ClientTransaction mqRequest(long clientTranType) {
        ClientTransaction t = request(new ClientTransaction(MessageApiEncoding.getDefault()), "MQ-" + clientTranType);
        API.getField("smh_client_tran_type").setLong(t, clientTranType);
        return t;
    }

    /** The broker goes away; the MQ connector's reader and reply channels connect to the one that comes back. */
    @Test
    public void theMqConnectorReconnectsWhenItsQueueManagerWentAway() throws Exception {
        // Looks up the broker registered as ose in this JVM and stops it, waiting until it has
        // fully stopped.
        BrokerService running = BrokerRegistry.getInstance().lookup("ose");
        running.stop();
        running.waitUntilStopped();
        String rc = "";
        // Up to 30 tries at 500 ms (about 15 seconds). Each try builds a new client and sends one
        // request, and the loop ends at the first 00.
        for (int i = 0; i < 30 && !rc.equals("00"); i++) {
            Thread.sleep(500);
            try {
                SendToMQAction client = mqClient();
                ClientTransaction t = mqRequest(9);
                client.execute(t);
                client.shutdown();
                rc = text(t, "smh_rtn_code");
            } catch (Exception e) {
                // not back yet
            }
        }
        assertEquals("00", rc);
    }

    @Test
    public void mqRequestsAreScoredAndAnsweredUnderTheirMessageIdsAndOtherMessagesSkipped() throws Exception {
        // Puts three bytes that are no transaction on the request queue over a plain MQ
        // connection, ahead of any real request.
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
        props.put(CMQC.HOST_NAME_PROPERTY, "localhost");
        props.put(CMQC.PORT_PROPERTY, brokerPort);
        MQQueueManager qm = new MQQueueManager("OSE", props);
        MQQueue requests = qm.accessQueue("OSE.MQ.REQUESTS", CMQC.MQOO_OUTPUT);
        MQMessage garbage = new MQMessage();
        garbage.write(new byte[] {1, 2, 3}, 0, 3);
        requests.put(garbage);
        // Disconnects before the client below connects, so the garbage is already queued in front
        // of the real requests.
        qm.disconnect();

        SendToMQAction client = mqClient();
        ClientTransaction a = mqRequest(1), b = mqRequest(2);
        // Two requests in turn on one client; each must be answered with 00 and echo its own
        // client type.
        client.execute(a);
        client.execute(b);
        client.shutdown();
        assertArrayEquals(new String[] {"00", "1", "00", "2"},
                new String[] {text(a, "smh_rtn_code"), text(a, "smh_client_tran_type").trim(), text(b, "smh_rtn_code"), text(b, "smh_client_tran_type").trim()});
        // Only MQ-1 is looked up in the store.
        assertEquals(1, stored("MQ-1").size());
    }
}
