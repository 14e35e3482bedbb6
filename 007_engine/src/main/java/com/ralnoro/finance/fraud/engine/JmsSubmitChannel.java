/*
 * Encodes a transaction and sends it as a bytes-message reply to the request held in message, with
 * the request's message ID as the correlation ID, then returns this channel to myPool. The caller
 * must set message and myPool before each submit.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.examples.TransactionWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;

import org.springframework.jms.core.JmsTemplate;

/**
 * Sends a reply to the request in {@link #message}: the transaction's segments in a bytes
 * message to the reply destination, correlated with the request, then goes back to its pool.
 */
public class JmsSubmitChannel extends OSEChannel {
    private final JmsTemplate template;
    private final Destination destination;
    private final MessageContent content;
    /** The request being answered. */
    BytesMessage message;
    /** The pool the channel goes back to. */
    Pool<JmsSubmitChannel> myPool;

    public JmsSubmitChannel(final JmsTemplate template, final Destination destination, final MessageContent content) {
        this.template = template;
        this.destination = destination;
        this.content = content;
    }

    @Override
    public void submit(final Object txn) throws InterruptedException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Encoding into a memory buffer happens before any send, so an encoding failure sends
            // nothing.
            TransactionCodec.NAKED.encode(new TransactionWriter.OutputStreamAdapter(bytes), (Transaction)txn, content);
            // The requester matches the reply by this ID.
            final String correlationId = message.getJMSMessageID();
            // The callback copies the encoded bytes into a message created on the template's
            // session.
            template.send(destination, session -> {
                final BytesMessage reply = session.createBytesMessage();
                reply.writeBytes(bytes.toByteArray());
                reply.setJMSCorrelationID(correlationId);
                return reply;
            });
        } catch (IOException | JMSException e) {
            throw new TransactionExecutionException(e);
        } finally {
            // Recycling runs on success and on failure alike, so the caller must not use the
            // channel after submit returns.
            myPool.recycle(this);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isValid() {
        // Always valid, and close() releases nothing, so the pool can keep reusing a channel.
        return true;
    }
}
