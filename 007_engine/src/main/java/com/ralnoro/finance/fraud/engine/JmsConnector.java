/*
 * Receives JMS bytes messages through a Spring listener container, decodes each body into a
 * ServerTransaction taken from the transaction factory, waits on the throttle, attaches a reply
 * channel and submits the transaction to the runtime. Replies go back through a pool of
 * JmsSubmitChannel objects built from the configured reply template and destination. The calls
 * must come in order: start (which runs updateStatNames and builds the codec), then enable (which
 * creates the reply pool and starts the listener). disable and prepareToShutdown only stop the
 * listener, while shutdown closes the reply pool and then the execute action.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.jms.listener.AbstractMessageListenerContainer;

/**
 * Provides access to a Decisioning Runtime via JMS.
 */
public class JmsConnector extends Connector implements MessageListener {

    /**
     * Configuration for this connector set during bean injection post-instantiation.
     */
    public JmsConnectorConfig config = new JmsConnectorConfig();


    /**
     * Copied from the runtime in start, so it is null until then.
     */
    protected MessageAPIEncoding messageApiEncoding;

    /**
     * Null until start builds it; onMessage depends on it, so enable, which registers this object
     * as the listener, has to run after start.
     */
    protected MessageCodec codec;

    /**
     * A pool of {@link org.springframework.jms.core.JmsTemplate} managed JMS channels that are used for
     * submitting response messages back to listening clients.
     */
    protected Pool<JmsSubmitChannel> channelPool = null;

    /**
     * Must be injected before start, because updateStatNames reads its destination name while
     * Connector.start is running.
     */
    protected AbstractMessageListenerContainer listenerContainer = null;

    @Override
    public void start(ServerContext ctx) throws Exception {
        // Runs updateStatNames, checks replyMessageContent, starts the action and creates the
        // transaction factory; everything below depends on ctx.ose.
        super.start(ctx);
        OSE ose = ctx.ose;
        messageApiEncoding = ose.messageApiEncoding;
        codec = new MessageCodec(TransactionCodec.NAKED, this.messageApiEncoding);
    }

    @Override
    protected void updateStatNames() {
        // Prefixes the base names with the destinations, so a reply destination printing as "R1"
        // gives "R1 Reply" and a listener on "Q1" gives "Q1 Received".
        this.replyStat.setName(config.replyDestination.toString() + replyStat.getName());
        this.recvStat.setName(listenerContainer.getDestinationName() + recvStat.getName());
    }

    @Override
    public void prepareToShutdown() {
        // Stops only the intake of new messages; the reply pool stays open so transactions still
        // in flight can reply.
        listenerContainer.stop();
    }

    @Override
    public synchronized void shutdown() {
        // The pool is null if enable never ran.
        if (channelPool!=null) {
            channelPool.shutdown();
        }
        super.shutdown();
    }

    @Override
    public synchronized void enable() {
        // The pool is built on the first enable and kept across disable and enable cycles; only
        // shutdown closes it.
        if (channelPool==null) {
            channelPool = createReplyChannelPool();
            channelPool.start();
        }
        // The listener is registered before the container starts, so the first delivered message
        // already reaches onMessage.
        listenerContainer.setMessageListener(this);
        listenerContainer.start();
    }


    @Override
    protected void disable() {
        listenerContainer.stop();
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof BytesMessage) {
            BytesMessage bmessage = (BytesMessage)message;

            // If the factory is a Pool, Connector.start has already started it.
            ServerTransaction txn = transactionFactory.next();
            try {
                // Reads the whole body into one array; the Netty wrapper shares that array without
                // copying it.
                int length = (int) bmessage.getBodyLength();
                byte[] buf = new byte[length];
                int read = bmessage.readBytes(buf);
                // Only checked when assertions are enabled with -ea.
                assert read==length : "Partial read on a message";
                ByteBuf bbuf = Unpooled.wrappedBuffer(buf);

                // decode returns false for a body it cannot parse, and the resulting runtime
                // exception propagates out to the listener container.
                if (!codec.decode(new ByteBufInputStream(bbuf),txn)) {
                    throw new TransactionExecutionException("Could not parse transaction");
                }

                // Blocks until a permit is free; the default infinite rate never waits until
                // setTpsLimit lowers it.
                if (throttle!=null)
                    throttle.acquire();

                // The reply channel must be attached before submission so the runtime can answer
                // once execution ends.
                setClientChannel(txn,bmessage);
                this.submitToExecutor(txn);
            } catch (IOException e) {
                // onMessage cannot throw checked exceptions, so I/O and JMS failures are rethrown
                // wrapped in an unchecked TransactionExecutionException.
                throw new TransactionExecutionException(e);
            } catch (JMSException e) {
                throw new TransactionExecutionException(e);
            }
        } else {
            throw new TransactionExecutionException("unknown incoming message type.");
        }
    }

    /**
     * If the connector has a pool of channels to the client, setup the channel so
     * that it is reused when the Transaction is finished with processing.
     * @param txn
     * @param msg
     */
    protected void setClientChannel(ServerTransaction txn, BytesMessage msg) {
        // No channel is attached before enable has built the pool, so such transactions get no
        // reply.
        if (channelPool!=null) {
            txn.clientChannel = new JmsClientChannel(msg);
        }
    }

    /**
     * OSEChannel that submits a response message back to a client via the JMS provider,
     * using a {@link JmsSubmitChannel} taken from the reply channel pool.
     */
    final private class JmsClientChannel extends OSEChannel {

        /**
         * The request message, handed to a pooled submit channel with each reply.
         */
        final private BytesMessage msg;

        private JmsClientChannel(BytesMessage msg) {
            this.msg = msg;
        }

        @Override
        public void submit(Object message) throws InterruptedException {
            // Timing starts before the pool checkout, so the reply statistic includes any wait for
            // a free channel.
            long t = replyStat.nanoTime();
            try {
                // Rebinds the checked-out channel to this connector's pool and to this request
                // before submitting.
                JmsSubmitChannel ch = channelPool.next();
                ch.myPool = channelPool;
                ch.message = msg;
                ch.submit(message);
                replyStat.addElapsedTime(t);
            }  catch (RuntimeException|Error|InterruptedException e) {
                replyStat.error(e);
                throw e;
            }
        }


        @Override
        public void close() {
            // can't close
        }

        @Override
        public boolean isValid() {
            return true; // can't detect invalid channels until we submit a reply
        }
    }

    private Pool<JmsSubmitChannel> createReplyChannelPool() {
        // The pool calls create whenever it needs another channel; every channel shares the reply
        // template and destination, and reads replyMessageContent at the moment it is created.
        final Pool<JmsSubmitChannel> pool = new Pool<JmsSubmitChannel>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount) {
            @Override
            protected JmsSubmitChannel create() {
                return new JmsSubmitChannel(config.replyTemplate,config.replyDestination,replyMessageContent);
            }
        };
        return pool;
    }


    public AbstractMessageListenerContainer getListenerContainer() {
        return listenerContainer;
    }

    public void setListenerContainer(AbstractMessageListenerContainer listenerContainer) {
        this.listenerContainer = listenerContainer;
    }

    public void setConfig(JmsConnectorConfig config) {
        this.config = config;
    }

    public JmsConnectorConfig getConfig() { return config; }

}
