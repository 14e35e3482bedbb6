package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * One client connection to an engine. Each request gets a number in its YYY segment; the engine
 * sends that segment back in its reply, which is copied into the waiting request.
 */
public class ClientSocketChannel extends OSEChannel {
    static final Logger logger = Logger.getLogger(ClientSocketChannel.class);
    private static final AtomicLong ids = new AtomicLong();

    private final Channel channel;
    private final long submitTimeoutNanos;
    private final boolean flush;
    private final ConcurrentHashMap<Long, ParkableTransaction> pending = new ConcurrentHashMap<Long, ParkableTransaction>();

    public ClientSocketChannel(final Channel channel, final MessageCodec codec, final long submitTimeoutNanos, final boolean flush) {
        super(codec);
        this.channel = channel;
        this.submitTimeoutNanos = submitTimeoutNanos;
        this.flush = flush;
    }

    private Field idField() {
        return codec.apie.transactionIdentityField;
    }

    /**
     * Sends the request and waits for its reply.
     * @throws ClientException when no reply comes within the submit timeout
     */
    @Override
    public void submit(final Object txn) throws InterruptedException {
        final ParkableTransaction rqst = (ParkableTransaction)txn;
        if (!rqst.hasSegment(SegmentType.YYY)) rqst.addSegment(SegmentType.YYY);
        final long id = ids.incrementAndGet();
        idField().setLong(rqst, id);
        pending.put(id, rqst);
        try {
            if (flush) channel.writeAndFlush(rqst); else channel.write(rqst);
            if (!rqst.park(submitTimeoutNanos)) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                throw new ClientException(this + ": no reply to transaction " + id + " in time");
            }
            if (!pending.containsKey(id)) throw new ClientException(this + ": connection lost before reply to transaction " + id);
        } finally {
            pending.remove(id);
        }
    }

    /** Copies the reply's segments into the request it answers and wakes the sender. */
    void replyReceived(final Transaction reply) {
        final ParkableTransaction rqst = reply.hasSegment(SegmentType.YYY) ? pending.get(idField().getLong(reply)) : null;
        if (rqst == null) {
            logger.warn(this + ": reply " + reply + " answers no waiting request");
            return;
        }
        for (final SegmentType type : SegmentType.values()) {
            final byte[] seg = reply.getSegment(type);
            if (seg != null) rqst.addSegment(type, seg);
        }
        rqst.unpark();
    }

    /** The connection is gone: the requests waiting on it get no reply. */
    void failPending() {
        for (final Long id : pending.keySet()) {
            final ParkableTransaction rqst = pending.remove(id);
            if (rqst != null) rqst.unpark();
        }
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public boolean isValid() {
        return channel.isActive();
    }

    @Override
    public String toString() {
        return "ClientSocketChannel" + channel.remoteAddress();
    }
}
