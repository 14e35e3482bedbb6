package com.ralnoro.finance.fraud.engine.client.io.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ralnoro.finance.fraud.transaction.MessageContent;

import java.util.Hashtable;

/**
 * Where an IBM MQ queue is found (queue manager, host, port, channel, or binding mode on this
 * host), how it is opened, and what is sent to it.
 */
public class MessageQueueConfig {
    public String userId;
    public String host = "localhost";
    public int port = 1414;
    public String channel;
    public String queueManager;
    public String queueName;
    public boolean useBindingMode;
    /** How the queue is opened: for input unless it is set not readable. */
    public int options = CMQC.MQOO_INPUT_AS_Q_DEF | CMQC.MQOO_FAIL_IF_QUIESCING;
    /** How long to wait between attempts to reach the queue manager again. */
    public long failoverManagerPollIntervalMillis = 5000;
    /** The segments of a transaction put on the queue. */
    public MessageContent messageContent = MessageContent.ALL_INTERNAL;

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setChannel(final String channel) {
        this.channel = channel;
    }

    public void setQueueManager(final String queueManager) {
        this.queueManager = queueManager;
    }

    public void setQueueName(final String queueName) {
        this.queueName = queueName;
    }

    public void setUseBindingMode(final boolean useBindingMode) {
        this.useBindingMode = useBindingMode;
    }

    public void setOptions(final int options) {
        this.options = options;
    }

    /** Opens the queue for input when true, for output when false. */
    public void setReadable(final boolean readable) {
        options = (readable ? CMQC.MQOO_INPUT_AS_Q_DEF : CMQC.MQOO_OUTPUT) | CMQC.MQOO_FAIL_IF_QUIESCING;
    }

    public void setFailoverManagerPollIntervalMillis(final long millis) {
        this.failoverManagerPollIntervalMillis = millis;
    }

    public void setMessageContent(final MessageContent messageContent) {
        this.messageContent = messageContent;
    }

    /** Connects to the queue manager: in process in binding mode, else as a client over TCP. */
    public MQQueueManager newQueueManager() throws MQException {
        final Hashtable<String, Object> props = new Hashtable<String, Object>();
        if (useBindingMode) {
            props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_BINDINGS);
        } else {
            props.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
            props.put(CMQC.HOST_NAME_PROPERTY, host);
            props.put(CMQC.PORT_PROPERTY, port);
            if (channel != null) props.put(CMQC.CHANNEL_PROPERTY, channel);
        }
        if (userId != null) props.put(CMQC.USER_ID_PROPERTY, userId);
        return new MQQueueManager(queueManager, props);
    }
}
