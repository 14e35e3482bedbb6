package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.ddlInstaller;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.examples.TransactionWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

public class JmsConnectorTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    /** A request put on the engine's JMS queue comes back scored on the reply queue, correlated with it. */
    @Test
    public void requestsOnTheQueueAreScoredAndAnswered() throws Exception {
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
            System.setProperty("ose.port", Integer.toString(a.getLocalPort()));
            System.setProperty("ose.jmxPort", Integer.toString(b.getLocalPort()));
            System.setProperty("ose.jms.port", Integer.toString(c.getLocalPort()));
        }
        System.setProperty("ose.sor.url", "jdbc:db2:mem:jms;DB_CLOSE_DELAY=-1");
        ddlInstaller.main(new String[] {"--defaultsFile=liquibase.properties", "--url=jdbc:h2:mem:jms;DB_CLOSE_DELAY=-1",
                "--username=sa", "--password=sa", "--contexts=sor", "update"});
        GenericXmlApplicationContext spring = new GenericXmlApplicationContext("classpath:ose-jms.xml");
        OSE ose = spring.getBean("ose", OSE.class);
        ose.start(new OSE.Main());
        try {
            Transaction txn = new Transaction(MessageApiEncoding.getDefault());
            txn.addSegment(SegmentType.SMH);
            API.getField("smh_multi_org_name").setString(txn, "GLOBAL");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            TransactionCodec.NAKED.encode(new TransactionWriter.OutputStreamAdapter(body), txn, com.ralnoro.finance.fraud.transaction.MessageContent.ALL_INTERNAL);

            JmsTemplate jms = new JmsTemplate(spring.getBean(ConnectionFactory.class));
            jms.setReceiveTimeout(10000);
            jms.send("REQUESTS", session -> {
                BytesMessage m = session.createBytesMessage();
                m.writeBytes(body.toByteArray());
                return m;
            });
            BytesMessage reply = (BytesMessage)jms.receive("REPLIES");
            assertNotNull(reply);
            byte[] bytes = new byte[(int)reply.getBodyLength()];
            reply.readBytes(bytes);
            Transaction scored = new Transaction(MessageApiEncoding.getDefault());
            assertTrue(TransactionCodec.NAKED.decode(scored, new ByteArrayInputStream(bytes)));
            StringBuilder rc = new StringBuilder();
            API.getField("smh_rtn_code").decodeTrim(scored, rc);
            assertEquals("00", rc.toString());
            assertTrue(scored.hasSegment(SegmentType.RRR));
            assertNotNull(reply.getJMSCorrelationID());
        } finally {
            ose.shutdown();
            spring.close();
        }
    }
}
