/*
 * Runs a Netty TCP server for the connector: enable binds the configured address with one accept
 * thread and an I/O group of Netty's default size, and disable closes the server channel and shuts
 * both groups down. Each accepted connection gets a pipeline that encodes replies and decodes
 * requests into transactions from the connector's factory. Each transaction is tied to a reply
 * channel for its connection, passes the throttle and goes to the executor; the reply is later
 * written through that channel and timed in replyStat.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageEncoder;
import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * Takes transactions over TCP: each message is a length prefix (2 bytes unless set otherwise)
 * and its segments, the framing {@link com.ralnoro.finance.fraud.engine.client.OSESocketClient}
 * speaks. The reply goes back on the same connection.
 */
public class SocketConnector extends Connector {
    private static final Logger logger = Logger.getLogger(SocketConnector.class);

    /**
     * Changed through getConfig before enable: the bind address is read at enable, and the framing
     * each time a connection is set up.
     */
    private final Config config = new Config();
    private EventLoopGroup acceptGroup, ioGroup;
    private volatile Channel serverChannel;

    /** Where the connector listens, and how messages are framed. */
    public static class Config {
        /**
         * Port 5018 on the wildcard address until setPort or setHost changes it.
         */
        InetSocketAddress localSocketAddress = new InetSocketAddress(5018);
        LengthCodec lengthCodec = LengthCodec.PREPEND2;
        SegmentCodec segmentCodec = SegmentCodec.NAKED;

        public InetSocketAddress getLocalSocketAddress() {
            return localSocketAddress;
        }

        public void setPort(final int port) {
            localSocketAddress = new InetSocketAddress(localSocketAddress.getAddress(), port);
        }

        /** The address to listen on; all of the host's by default. */
        public void setHost(final String host) {
            // Resolves the host name now and keeps the current port, so setHost and setPort can be
            // called in either order.
            localSocketAddress = new InetSocketAddress(host, localSocketAddress.getPort());
        }

        /** The size of the length prefix: 2 or 4 bytes. */
        public void setLengthPrefix(final int size) {
            lengthCodec = LengthCodec.getLengthCodec(size);
        }
    }

    public Config getConfig() {
        return config;
    }

    private TransactionCodec transactionCodec() {
        // A new codec on each call, so every connection's encoder and decoder get their own.
        return new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
    }

    @Override
    protected void updateStatNames() {
        final int port = config.localSocketAddress.getPort();
        // Prefixes the port to the inherited names; for example, on port 5018 a name N becomes
        // "Socket 5018" followed by N.
        recvStat.setName("Socket " + port + recvStat.getName());
        replyStat.setName("Socket " + port + replyStat.getName());
    }

    /** Starts listening on the port. */
    @Override
    protected synchronized void enable() {
        final int port = config.localSocketAddress.getPort();
        // One thread accepts connections; for the I/O group, a count of 0 lets Netty choose its
        // default size.
        acceptGroup = new NioEventLoopGroup(1, new IOThreadFactory("Socket " + port + " accept", true));
        ioGroup = new NioEventLoopGroup(0, new IOThreadFactory("Socket " + port, true));
        final ServerBootstrap b = new ServerBootstrap()
            .group(acceptGroup, ioGroup)
            .channel(NioServerSocketChannel.class)
            .option(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
            .childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(final Channel ch) {
                    // One ReplyChannel per connection, so each transaction decoded here is
                    // answered on this socket.
                    final ReplyChannel reply = new ReplyChannel(ch);
                    ch.pipeline().addLast(new MessageEncoder(transactionCodec(), replyMessageContent));
                    ch.pipeline().addLast(new RequestDecoder(new MessageCodec(transactionCodec(), ose.messageApiEncoding), reply));
                }
            });
        try {
            // Waits for the bind; if it fails, for example on a port in use, both groups are shut
            // down and the error is rethrown.
            serverChannel = b.bind(config.localSocketAddress).syncUninterruptibly().channel();
        } catch (final Throwable e) {
            acceptGroup.shutdownGracefully();
            ioGroup.shutdownGracefully();
            throw e;
        }
        logger.info(getName() + " listening on " + config.localSocketAddress);
    }

    /** Stops listening; connections already open are closed. */
    @Override
    protected synchronized void disable() {
        // serverChannel is null when not listening, so a repeated disable does nothing.
        if (serverChannel != null) {
            // Waits for the close, so the port is no longer bound when disable returns.
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
            acceptGroup.shutdownGracefully();
            ioGroup.shutdownGracefully();
        }
    }

    @Override
    public void prepareToShutdown() {
        disable();
    }

    /** Decodes requests into transactions of the engine and hands them to it. */
    private final class RequestDecoder extends MessageDecoder {
        private final ReplyChannel reply;

        RequestDecoder(final MessageCodec codec, final ReplyChannel reply) {
            super(codec);
            this.reply = reply;
        }

        @Override
        protected Transaction newTransaction() {
            // The transaction comes from the connector's factory, which is what lets received cast
            // it to ServerTransaction.
            return transactionFactory.next();
        }

        @Override
        protected void received(final ChannelHandlerContext ctx, final Transaction txn) {
            final ServerTransaction stxn = (ServerTransaction)txn;
            stxn.clientChannel = reply;
            throttle.acquire();
            submitToExecutor(stxn);
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            // Logs the error with the peer's address and closes only this connection; the server
            // keeps listening.
            logger.error(getName() + " " + ctx.channel().remoteAddress() + ": " + cause.getMessage(), cause);
            ctx.close();
        }
    }

    /** Writes replies back on the connection a request came from. */
    private final class ReplyChannel extends OSEChannel {
        private final Channel channel;

        ReplyChannel(final Channel channel) {
            this.channel = channel;
        }

        @Override
        public void submit(final Object txn) {
            // The time is taken before the write; the listener runs when the write completes and
            // records either the elapsed time or the failure cause.
            final long t = replyStat.nanoTime();
            channel.writeAndFlush(txn).addListener(f -> {
                if (f.isSuccess()) replyStat.addElapsedTime(t); else replyStat.error(f.cause());
            });
        }

        @Override
        public void close() {
            channel.close();
        }

        @Override
        public boolean isValid() {
            // False once the connection has closed, for example after the client went away.
            return channel.isActive();
        }
    }
}
