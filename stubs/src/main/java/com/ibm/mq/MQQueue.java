/*
 * Stand-in for IBM MQ's MQQueue (see MQQueueManager): a JMS queue of the ActiveMQ broker.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HexFormat;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;

public class MQQueue {
    private static final SecureRandom random = new SecureRandom();
    private final MQQueueManager manager;
    private final Queue queue;
    private MessageProducer producer;

    MQQueue(final MQQueueManager manager, final Queue queue) {
        this.manager = manager;
        this.queue = queue;
    }

    public void put(final MQMessage message) throws MQException {
        put(message, new MQPutMessageOptions());
    }

    /** Puts the message; one with no message id gets a new one. */
    public void put(final MQMessage message, final MQPutMessageOptions options) throws MQException {
        try {
            if (producer == null) producer = manager.session.createProducer(queue);
            if (message.messageId == null) {
                message.messageId = new byte[24];
                random.nextBytes(message.messageId);
            }
            final BytesMessage m = manager.session.createBytesMessage();
            m.writeBytes(message.body());
            m.setStringProperty("mqMessageId", HexFormat.of().formatHex(message.messageId));
            m.setIntProperty("mqMessageType", message.messageType);
            if (message.replyToQueueName != null) m.setStringProperty("mqReplyToQ", message.replyToQueueName);
            if (message.replyToQueueManagerName != null) m.setStringProperty("mqReplyToQMgr", message.replyToQueueManagerName);
            producer.send(m);
        } catch (JMSException e) {
            throw manager.broken(e);
        }
    }

    /**
     * Takes the next message, or the one with the message's id when the options match on it,
     * waiting as long as they say; none there is reason 2033.
     */
    public void get(final MQMessage message, final MQGetMessageOptions options) throws MQException {
        final String selector = (options.matchOptions & CMQC.MQMO_MATCH_MSG_ID) != 0 && message.messageId != null
                ? "mqMessageId = '" + HexFormat.of().formatHex(message.messageId) + "'" : null;
        try (MessageConsumer consumer = manager.session.createConsumer(queue, selector)) {
            // A waitInterval of -1, which IBM MQ's MQWI_UNLIMITED uses to wait with no limit,
            // becomes a 1 ms wait in this stub.
            final Message m = (options.options & CMQC.MQGMO_WAIT) != 0 ? consumer.receive(Math.max(1, options.waitInterval)) : consumer.receiveNoWait();
            if (m == null) throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, null);
            final byte[] body;
            if (m instanceof BytesMessage) {
                body = new byte[(int) ((BytesMessage) m).getBodyLength()];
                ((BytesMessage) m).readBytes(body);
            } else {
                body = new byte[0];
            }
            message.setBody(body);
            final String id = m.getStringProperty("mqMessageId");
            message.messageId = id == null ? null : HexFormat.of().parseHex(id);
            message.messageType = m.propertyExists("mqMessageType") ? m.getIntProperty("mqMessageType") : 0;
            message.replyToQueueName = m.getStringProperty("mqReplyToQ");
            message.replyToQueueManagerName = m.getStringProperty("mqReplyToQMgr");
        } catch (JMSException e) {
            throw manager.broken(e);
        }
    }

    /** How many messages wait on the queue. */
    public int getCurrentDepth() throws MQException {
        try {
            return Collections.list(manager.session.createBrowser(queue).getEnumeration()).size();
        } catch (JMSException e) {
            throw manager.broken(e);
        }
    }
}
