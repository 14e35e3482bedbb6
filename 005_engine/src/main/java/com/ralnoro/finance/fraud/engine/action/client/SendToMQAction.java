/*
 * Sends transactions over IBM MQ. start builds a naked-transaction codec, opens the send queue for
 * output and, if a reply queue is configured, opens that queue with its configured options.
 * execute encodes the transaction into a message and puts it. With a reply queue, it marks the
 * message as a request naming that queue, waits for the reply carrying the request's message id,
 * and decodes that reply into the same transaction. MQ and IO failures are rethrown as
 * MessageQueueException. shutdown disconnects both queue managers.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueException;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueInputStream;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueOutputStream;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;

/**
 * Puts each transaction on a send queue and, when a reply queue is given, waits for the reply
 * (the message the engine puts back under the same message id) and decodes it into the
 * transaction.
 */
public class SendToMQAction extends Action {
    private final MessageQueueConfig sendQueue;
    private final MessageQueueConfig replyQueue;
    /** Seconds to wait for a reply. */
    private int waitInterval = 30;
    private MessageCodec codec;
    private MQQueueManager sendManager, replyManager;
    private MQQueue requests, replies;

    public SendToMQAction(final MessageQueueConfig sendQueue, final MessageQueueConfig replyQueue) {
        this.sendQueue = sendQueue;
        this.replyQueue = replyQueue;
    }

    public void setWaitInterval(final int seconds) {
        this.waitInterval = seconds;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        codec = new MessageCodec(TransactionCodec.NAKED, ctx.getMessageApiEncoding());
        sendManager = sendQueue.newQueueManager();
        requests = sendManager.accessQueue(sendQueue.queueName, CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING);
        if (replyQueue != null) {
            replyManager = replyQueue.newQueueManager();
            replies = replyManager.accessQueue(replyQueue.queueName, replyQueue.options);
        }
    }

    @Override
    public synchronized void execute(final Transaction txn) {
        try {
            final MQMessage request = new MQMessage();
            if (replies != null) {
                request.messageType = CMQC.MQMT_REQUEST;
                request.replyToQueueName = replyQueue.queueName;
                request.replyToQueueManagerName = replyQueue.queueManager;
            }
            codec.transactionCodec.encode(new MessageQueueOutputStream(request), txn, sendQueue.messageContent);
            requests.put(request, new MQPutMessageOptions());
            // Without a reply queue the action only sends, and the transaction stays as it was
            // encoded.
            if (replies == null) return;
            final MQMessage reply = new MQMessage();
            // After put, the request's messageId holds the id MQ gave it. Copying that id onto the
            // empty reply and matching by message id makes get take only the answer to this
            // request.
            reply.messageId = request.messageId;
            final MQGetMessageOptions gmo = new MQGetMessageOptions();
            gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING;
            gmo.matchOptions = CMQC.MQMO_MATCH_MSG_ID;
            // MQ takes milliseconds here, so the default 30 seconds becomes 30000.
            gmo.waitInterval = waitInterval * 1000;
            replies.get(reply, gmo);
            codec.decode(new MessageQueueInputStream(reply), txn);
        } catch (MQException e) {
            throw new MessageQueueException("Could not send to " + sendQueue.queueName, e);
        } catch (IOException e) {
            throw new MessageQueueException("Could not send to " + sendQueue.queueName, e);
        }
    }

    @Override
    public void shutdown() {
        // replyManager is null when no reply queue was given, and either manager is null if start
        // stopped before creating it. A failed disconnect is ignored so the other manager is still
        // disconnected.
        for (MQQueueManager qm : new MQQueueManager[] {sendManager, replyManager}) {
            try {
                if (qm != null) qm.disconnect();
            } catch (MQException e) {
                // already gone
            }
        }
        super.shutdown();
    }
}
