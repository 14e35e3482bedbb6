package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;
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

import java.net.ServerSocket;

import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class EngineTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static ClientTransaction request(String tranType, long clientTranType, double balance) {
        ClientTransaction txn = new ClientTransaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, tranType);
        API.getField("smh_resp_req").setString(txn, "1");
        API.getField("smh_multi_org_name").setString(txn, "GLOBAL");
        API.getField("smh_client_tran_type").setLong(txn, clientTranType);
        txn.addSegment(SegmentType.AQC);
        API.getField("aqc_bal").setDouble(txn, balance);
        return txn;
    }

    private static String text(ClientTransaction txn, String field) {
        StringBuilder sb = new StringBuilder();
        API.getField(field).decodeTrim(txn, sb);
        return sb.toString();
    }

    /** The engine's job: started from ose.xml, it scores what is sent to its socket and counts it. */
    @Test
    public void engineScoresTransactionsSentToItsSocket() throws Exception {
        int port = freePort(), jmxPort = freePort();
        System.setProperty("ose.port", Integer.toString(port));
        System.setProperty("ose.jmxPort", Integer.toString(jmxPort));
        System.setProperty("ose.sor.url", "jdbc:db2:mem:engine;DB_CLOSE_DELAY=-1");
        ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1",
                "--username=sa", "--password=sa", "--contexts=sor", "update"});

        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose.xml");
        OSE ose = spring.getBean("ose", OSE.class);
        ose.start(new OSE.Main());
        OSESocketClient client = new OSESocketClient(new OSESocketClientConfig("localhost", port));
        client.setMessageApiEncoding(MessageApiEncoding.getDefault());
        client.start();
        try {
            ClientTransaction a = request("TRX", 1, 100.25), b = request("TRX", 2, 9999.5);
            client.send(a);
            client.send(b);
            assertEquals("00", text(a, "smh_rtn_code"));
            assertTrue(a.hasSegment(SegmentType.RRR));
            String scoresA = text(a, "rrr_score_1") + text(a, "rrr_score_2");
            String scoresB = text(b, "rrr_score_1") + text(b, "rrr_score_2");
            assertNotEquals(scoresA, scoresB);
            assertEquals(1, API.getField("smh_multi_org_id").getLong(a));

            OSEJMXClient jmx = new OSEJMXClient(OSEJMXClient.getJMXServiceURL("localhost", jmxPort),
                    new ObjectName(ose.config.mbeanName), "operator", "operator", false);
            OSEStats stats = jmx.getProxy().getStats(".*", 2, true);
            jmx.close();
            assertEquals(2, stats.getNumTransProcessed());
            assertEquals(0, stats.getNumTransFailed());
        } finally {
            client.shutdown();
            ose.shutdown();
            spring.close();
        }
    }
}
