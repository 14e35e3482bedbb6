/*
 * Stand-in for IBM MQ's queue manager client (com.ibm.mq.allclient): no MQ queue manager can be had
 * here, and no served package speaks its protocol. Its queues are the JMS queues of the same names
 * on the ActiveMQ broker at the host and port the connection properties give (client transport;
 * the bindings transport takes localhost), so that an engine and its clients in other processes
 * share them. A message is a bytes message with its MQ descriptor in properties. Only the members
 * the project calls.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueManager {
    private final Connection connection;
    final Session session;
    private volatile boolean connected;

    public MQQueueManager(final String queueManagerName, final Hashtable<String, Object> properties) throws MQException {
        final boolean client = CMQC.TRANSPORT_MQSERIES_CLIENT.equals(properties.get(CMQC.TRANSPORT_PROPERTY));
        final Object host = client ? properties.get(CMQC.HOST_NAME_PROPERTY) : "localhost";
        final Object port = properties.getOrDefault(CMQC.PORT_PROPERTY, 1414);
        try {
            final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + host + ":" + port + "?daemon=true");
            connection = factory.createConnection();
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            connected = true;
        } catch (JMSException e) {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NOT_AVAILABLE, e);
        }
    }

    public MQQueue accessQueue(final String queueName, final int openOptions) throws MQException {
        try {
            return new MQQueue(this, session.createQueue(queueName));
        } catch (JMSException e) {
            throw broken(e);
        }
    }

    MQException broken(final JMSException e) {
        connected = false;
        return new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, e);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() throws MQException {
        connected = false;
        try {
            connection.close();
        } catch (JMSException e) {
            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, e);
        }
    }
}
