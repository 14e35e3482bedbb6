/*
 * Opens client connections to the engines for a pool whose limits and initial size come from the
 * client's configuration, spreading new connections over the engines in round-robin order. create
 * walks the bootstraps from where the shared counter points and returns the ClientSocketChannel
 * held by the new connection's decoder. It gives up only after every engine has failed once.
 * shutdown closes the pool first and then the bootstraps' event loop groups.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannelPool;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connections of a client, opened as they are needed, taking the engines in turn.
 */
public class ClientSocketChannelPool extends OSEChannelPool<OSEChannel> {
    private final Bootstrap[] bootstraps;
    /**
     * Shared by all threads that create connections; taken modulo the number of engines, it picks
     * the bootstrap to try next.
     */
    private final AtomicInteger next = new AtomicInteger();

    public ClientSocketChannelPool(final OSESocketClient client, final Bootstrap... bootstraps) {
        super(client.config.channelLimit, client.config.channelPoolFairLock, client.config.channelPoolConcurrencyLevel,
              client.config.initialChannelCount);
        this.bootstraps = bootstraps;
    }

    /**
     * Connects to the next engine, trying each in turn.
     * @throws ClientException when none can be reached
     */
    @Override
    protected OSEChannel create() {
        Throwable failure = null;
        for (int tries = 0; tries < bootstraps.length; tries++) {
            // floorMod keeps the index in range after the counter overflows to negative values;
            // with 3 engines a counter of -1 gives index 2, not -1.
            final Bootstrap b = bootstraps[Math.floorMod(next.getAndIncrement(), bootstraps.length)];
            final ChannelFuture f = b.connect().awaitUninterruptibly();
            if (f.isSuccess()) {
                final Channel ch = f.channel();
                // Each bootstrap must put a ClientMessageDecoder in the new connection's pipeline;
                // its channel field is the OSEChannel handed to the pool.
                return ch.pipeline().get(ClientMessageDecoder.class).channel;
            }
            // Only the last failure is kept, as the cause of the exception.
            failure = f.cause();
        }
        // With no bootstraps the loop never runs, and the message reads "cannot connect to 0
        // engines" with a null cause.
        throw new ClientException("cannot connect to " + (bootstraps.length == 1 ? bootstraps[0].config().remoteAddress() : bootstraps.length + " engines"), failure);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        for (final Bootstrap b : bootstraps) b.config().group().shutdownGracefully();
    }
}
