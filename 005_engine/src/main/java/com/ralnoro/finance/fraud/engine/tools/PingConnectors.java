/*
 * Sends a command "ping" through each connector of the OSE bean loaded from configuration, then
 * logs whether the reply carried return code "00". run0 walks the connectors. For a socket
 * connector it gathers the host names of all cluster members. For an MQ connector it hands the
 * connector to the tester, which derives a reply queue from the send queue's settings. Both paths
 * send the same kind of transaction, built by ConnectionTester. The tester shares one message API
 * encoding across the socket client, the MQ action and every transaction. Connectors of any other
 * type are logged as errors and skipped.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.Cluster;
import com.ralnoro.finance.fraud.engine.Connector;
import com.ralnoro.finance.fraud.engine.MQConnector;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.SocketConnector;
import com.ralnoro.finance.fraud.engine.action.client.SendToMQAction;
import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Send a test message to all of the connectors configured in this {@link OSE}.
 * <p>
 * If there is a single connector, then this becomes a simple test to verify that
 * that connector is working.
 * <p>
 * If there are multiple connectors configured (including multiple 
 * {@link SocketConnector} connectors), this will test connectivity between this test
 * tool and the servers in the {@link Cluster} as well as between this tool and the
 * MQ server(s).
 * <p>
 * Returns nothing. Information about each configured connector's status is logged.
 * 
 */
public class PingConnectors extends ConfiguredTool {

	/**
	 * A single tester serves every connector in the loop, so all tests share its one encoding
	 * instance.
	 */
	private final ConnectionTester tester = new ConnectionTester();
	
    public static void main(String... args) {
        new PingConnectors(args).run();
    }

    private PingConnectors(String [] args) {
        super(args, "ose", "ose.xml");
    }
    
    @Override
    public void run0() throws Exception {
        OSE ose = getBean(beanName, OSE.class);
        for (Connector connector : ose.getConnectors()) {
        	if (connector instanceof SocketConnector) {
        		// find server names to test
        		ArrayList<String> hosts = new ArrayList<String>();
        		// Only host names are collected here; the port used later comes from the
        		// connector's own local socket address, not from the members.
        		for (Cluster.Member mbr : ose.cluster.members()) {
        			hosts.add(mbr.saddr.getHostName());
        		}
        		tester.testSocketConnection((SocketConnector)connector, hosts);
        	} else if (connector instanceof MQConnector) {
        		tester.testMqConnection((MQConnector)connector);
        	} else { 
        		// The problem is logged rather than thrown, so the remaining connectors are still
        		// tested.
        		logger.error("Unknown connector type: " + connector.getClass().getName());
        	}
        }
    }
    
    // utility class
    public static class ConnectionTester {
    	private static final Logger logger = Logger.getLogger(PingConnectors.class);
    	MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().create(MessageAPI.getDefault(), Encoding.ASCII);
    	
    	/**
    	 * Connects to the given host names on the port of the connector's local address and sends
    	 * a ping. The return code is then read back from the same transaction, so the reply is
    	 * expected in that object once send returns. The success message names the connector's
    	 * local host, not whichever member answered.
    	 */
    	public void testSocketConnection(SocketConnector conn, Collection<String> members) {
    		InetSocketAddress addy = conn.getConfig().getLocalSocketAddress();
    		OSESocketClient client = new OSESocketClient();
    		client.setMessageApiEncoding(apie);
    		client.connect(members, addy.getPort());
   			ParkableTransaction txn = buildPingTransaction();
   			client.send(txn);
   			StringBuilder builder = new StringBuilder();
   			txn.getApi().getField("smh_rtn_code").decodeTrim(txn, builder);
   			// Only the exact trimmed value "00" counts as success. Any other value, including an
   			// empty one, is logged at info level as a bad return code.
   			if (builder.toString().equals("00")) {
   				logger.info("Successful ping to " + addy.getHostName() + " on port " + addy.getPort());
   			} else {
   				logger.info("Bad return code: " + builder.toString());
   			}
    	}
    	
    	/**
    	 * Sets the message content on the connector's own send queue config object, so the
    	 * connector is changed, not a copy. The reply queue copies the user, host, port, channel,
    	 * queue manager and binding mode from the send queue. Only the queue name differs, taken
    	 * from the connector's replyQueueName, and the reply queue is marked readable.
    	 */
    	public void testMqConnection(MQConnector conn) throws Exception {
    		MessageQueueConfig sendQ = conn.getMessageQueueConfig();
    		sendQ.setMessageContent(MessageContent.ALL_INTERNAL);
    		// config reply queue..
    		MessageQueueConfig recvQ = new MessageQueueConfig();
    		recvQ.setUserId(sendQ.userId);
    		recvQ.setHost(sendQ.host);
    		recvQ.setPort(sendQ.port);
    		recvQ.setChannel(sendQ.channel);
			recvQ.setQueueManager(sendQ.queueManager);
			recvQ.setQueueName(conn.getConfig().replyQueueName);
			recvQ.setUseBindingMode(sendQ.useBindingMode);
			recvQ.setReadable(true);
			SendToMQAction action = new SendToMQAction(sendQ, recvQ);
			// The action is started with the shared encoding before execute. The finally block
			// shuts it down even when building or executing the ping throws.
			action.start(new StartContext(apie));
			try {
   			ParkableTransaction txn = buildPingTransaction();
   			action.execute(txn);
   			StringBuilder builder = new StringBuilder();
   			txn.getApi().getField("smh_rtn_code").decodeTrim(txn, builder);
   			if (builder.toString().equals("00")) {
   				logger.info("Successful ping to " + sendQ.queueName);
   			} else {
   				logger.info("Bad return code: " + builder.toString());
   			}
			} finally {
				action.shutdown();
			}
    	}
    	
    	/**
    	 * Builds a command request with SMH and SCC segments: transaction type "CMD", response
    	 * required "1" and command code 0.
    	 */
    	public ParkableTransaction buildPingTransaction() {
    		ClientTransaction txn = new ClientTransaction(apie);
    		// A fresh TransactionContext is attached before any segment is added.
    		txn.context = new TransactionContext();
    		txn.addSegment(SegmentType.SMH);
    		txn.addSegment(SegmentType.SCC);
    		StringBuilder b = new StringBuilder();
    		txn.getApi().getField("scc_seg_id_version").decodeTrim(txn, b);
    		MessageAPI api = txn.getApi();
    		api.getField("smh_tran_type").setString(txn, "CMD");
    		api.getField("smh_resp_req").setString(txn, "1");
    		api.getField("scc_cmd_code").setLong(txn, 0L);	
    		// the request also carries a YYY segment with transaction id 1
    		txn.addSegment(SegmentType.YYY);
    		// The id is set through the encoding's yyyTransactionId field, not by a name lookup
    		// like the fields above, and only after the YYY segment exists.
    		apie.yyyTransactionId.setLong(txn, 1L);
    		return txn;
    	}
    }
}
