/*
 * Sends transactions to one or more servers over Netty socket channels kept in a pool. start, or a
 * public connect overload, builds one Bootstrap per target host, each with its socket options, its
 * own event loop group and a channel initializer, and passes them to a ClientSocketChannelPool
 * that is started at once. initChannel then assembles each new channel's pipeline in a fixed
 * order: optional SSL, optional logger, encoder, decoder. send takes a valid channel from the
 * pool, submits the transaction, returns or discards the channel, and retries on runtime failure.
 * shutdown drops the pool so a later connect builds a new one.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.io.IOThreadFactory;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientMessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ClientSocketChannelPool;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageEncoder;
import com.ralnoro.finance.fraud.engine.client.io.netty.PipelineLogger;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.AttributeKey;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.apache.log4j.Logger;

/**
 * The OSESocketClient class is a socket client configured by an OSESocketClientConfig.
 * This class initializes sockets and socket channels based on the config value specified and
 * can be used to send the message to the OSE. 
 */
public class OSESocketClient implements Shutdownable {
	
	/**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(OSESocketClient.class);

    /**
     * Set on each bootstrap as an unresolved host and port, so initChannel can give the SSL
     * handler the name the caller supplied for host name checking.
     */
    private static final AttributeKey<InetSocketAddress> PEER_ADDRESS = AttributeKey.valueOf("OSESocketClient.peerAddress");

    public final OSESocketClientConfig config;

    /**
     * Null until the first connect and again after shutdown; the connect overloads test it under
     * the object lock, so only the first call builds a pool.
     */
    private OSEChannelPool<OSEChannel> channelPool;

    /**
     * Passed unchanged to every bootstrap's localAddress; while null, no local address is set.
     */
    protected InetSocketAddress localSocketAddress = null;

    /**
     * Read each time createMessageCodec runs, so a new value reaches only channels initialized
     * after it is set.
     */
    private MessageApiEncoding messageAPIEncoding = null;

    /**
	 * Creates a new client with a default {@link OSESocketClientConfig}.
	 */
    public OSESocketClient() {
        this(new OSESocketClientConfig());
    }

    /**
	 * Creates a new client with the given {@link OSESocketClientConfig}.
	 * 
	 * @param config
	 *            the config object to initialize with.
	 */
    public OSESocketClient(final OSESocketClientConfig config) {
        this.config = config;
    }

    /**
	 * Initializing connection to the target server based on the host and port.
	 * 
     */
    public synchronized void connect(final String host, final int port) {
        if (channelPool == null) {
            channelPool = connectToSocket(host, port);
        }
    }

    /**
     * Initializing connection to the target servers based on the cluster info.
     */
    private synchronized void connect(final ClusterInfo info, final int port) {
        if (channelPool == null) {
            // One bootstrap per cluster member, all with the same port, placed in member order.
            Bootstrap[] bootstraps = new Bootstrap[info.members.size()];
            for (int i = 0; i < info.members.size(); ++i) {
                bootstraps[i] = createBootstrap(info.members.get(i).host, port);
            }
            channelPool = createChannelPool(bootstraps);
        }
    }

    /**
     * Initializing connection to the target servers.
     */
    public synchronized void connect(final Collection<String> hostnames, final int port) {
        if (channelPool == null) {
            // The array follows the collection's iteration order; duplicate host names give
            // duplicate bootstraps.
            final Bootstrap[] bootstraps = new Bootstrap[hostnames.size()];
            int i = 0;
            for (final String hostname : hostnames) {
                bootstraps[i++] = createBootstrap(hostname, port);
            }
            channelPool = createChannelPool(bootstraps);
        }
    }

    /**
     * Creates a bootstrap for the target server and generic creation of channel pool.
     */
    private OSEChannelPool<OSEChannel> connectToSocket(final String host, final int port) {
        final Bootstrap b = createBootstrap(host, port);
        return createChannelPool(b);
    }

    protected OSEChannelPool<OSEChannel> createChannelPool(final Bootstrap... b) {
        // The pool is started before it is returned, so connect never stores an unstarted pool.
        OSEChannelPool<OSEChannel> rv = new ClientSocketChannelPool(this, b);
        rv.start();

        return rv;
    }

    protected MessageDecoder createMessageDecoder(final Channel ch) {
        MessageCodec codec = createMessageCodec();
        // Each channel gets a fresh codec, shared by its ClientSocketChannel and its decoder; the
        // timeout, flush flag and credential are read from config when the channel is initialized.
        ClientSocketChannel x = new ClientSocketChannel(ch, codec, config.submitTimeoutNanos, config.flush, true, config.credential);
        return new ClientMessageDecoder(x, codec);
    }

    protected PipelineLogger createPipelineLogger() {
        return new PipelineLogger(ClientSocketChannel.class, config.logPipelineMessages);
    }

    protected void initChannel(final Channel ch) {
        final ChannelPipeline p = ch.pipeline();

        if (config.sslEnabled) {
            try {
                final SslContext sslCtx = SslContextBuilder.forClient().sslProvider(SslProvider.JDK).trustManager((File) null).build();
                final InetSocketAddress peer = ch.attr(PEER_ADDRESS).get();
                final SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), peer.getHostString(), peer.getPort());
                final SSLEngine engine = sslHandler.engine();
                final SSLParameters params = engine.getSSLParameters();
                // Setting the "HTTPS" identification algorithm makes the JDK engine check the
                // server certificate against the peer host name during the handshake.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(params);
                // Added first so that the encoder and decoder work on plaintext and the SSL
                // handler sits nearest the socket.
                p.addFirst("SSL", sslHandler);
            } catch (final SSLException e) {
                // initChannel declares no checked exceptions, so the SSL failure is rethrown as a
                // ConfigurationException, which aborts that channel's setup.
                throw new ConfigurationException("Could not configure SSL", e);
            }
        }
        if (config.logPipelineEvents) {
            p.addLast(new ChannelHandler[]{createPipelineLogger()});
        }
        // The encoder gets its own transaction codec and the content list as it stands when the
        // channel is initialized, which already includes YYY after createBootstrap.
        p.addLast(new ChannelHandler[]{new MessageEncoder(createTransactionCodec(), config.requestMessageContent)});
        p.addLast(new ChannelHandler[]{createMessageDecoder(ch)});
    }

    private Bootstrap createBootstrap(final String host, final int port) {
        // Blank hosts and non-positive ports are rejected before any Netty object is built.
        if (host == null || host.trim().isEmpty()) {
            throw new ConfigurationException("\"host\" not set");
        }
        if (port <= 0) {
            throw new ConfigurationException("\"port\" not set");
        }
        final Bootstrap b = new Bootstrap();
        b.option(ChannelOption.SO_REUSEADDR, Boolean.TRUE);
        b.option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
        b.option(ChannelOption.SO_RCVBUF, config.recvBufferLength);
        b.option(ChannelOption.SO_SNDBUF, config.sendBufferLength);
        b.option(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(true));
        b.localAddress(localSocketAddress);
        b.remoteAddress(host, port);
        b.attr(PEER_ADDRESS, InetSocketAddress.createUnresolved(host, port));
        final IOThreadFactory f = new IOThreadFactory(config.name, true);

        b.channel(NioSocketChannel.class);
        int threadCnt = config.threadCount;
        // A negative threadCount means use min(channelLimit, 2 × processors); for example,
        // channelLimit 10 on 8 processors gives min(10, 16) = 10 threads, and on 4 processors
        // gives 8.
        if (threadCnt < 0) {
            // pick a default based on channel count
            final int max = 2 * Runtime.getRuntime().availableProcessors();
            threadCnt = Math.min(config.channelLimit, max);
        }
        // Each bootstrap gets its own event loop group, so a cluster of three members creates
        // three groups.
        final NioEventLoopGroup lg = new NioEventLoopGroup(threadCnt, f);
        b.group(lg);

        /*
         * Make sure YYY is present in the requested message content.
         */
        config.requestMessageContent = insertYyyIfAbsent(config.requestMessageContent);

        b.handler(new ChannelInitializer<Channel>() {
            @Override
            public void initChannel(final Channel ch) throws Exception {
                OSESocketClient.this.initChannel(ch);
            }
        });

        return b;
    }

    /**
     * Returns the content unchanged if YYY is at index 1, and throws if YYY appears at any other
     * index. Otherwise it inserts YYY after SMH. Example: [SMH, A, B] is copied to [SMH, A, B,
     * null], shifted to [SMH, A, A, B], then index 1 is set, giving [SMH, YYY, A, B]. The SMH
     * check is active only when assertions are enabled.
     */
    public static MessageContent insertYyyIfAbsent(MessageContent mc) {
        SegmentType[] segs = mc.getSegmentTypes();
        // if it's even possible to have YYY, then it'll be in position 1.
        assert segs[0] == SegmentType.SMH;
        for (int i = 0; i < segs.length; ++i) {
            if (segs[i] == SegmentType.YYY) {
                // everything is ok
                if (i == 1) {
                    return mc;
                }
                throw new ConfigurationException(SegmentType.YYY + " must come after " + SegmentType.SMH);
            }
        }
        segs = Arrays.copyOf(segs, segs.length + 1);
        System.arraycopy(segs, 1, segs, 2, segs.length - 2);
        segs[1] = SegmentType.YYY;
        mc = new MessageContent(segs);
        return mc;
    }

    protected OSEChannel getAvailableChannel() {
        OSEChannel rv;
        // Invalid channels are discarded one by one until the pool hands out a valid one.
        for (rv = channelPool.next(); !rv.isValid(); rv = channelPool.next()) {
            channelPool.discard(rv);
        }
        return rv;
    }

    protected void sendImpl(ParkableTransaction txn) {
        final OSEChannel ch = getAvailableChannel();
        try {
            ch.submit(txn);
        } catch (final RuntimeException x) {
            // The channel is closed before the finally block passes it to recycle, which discards
            // channels that report themselves invalid rather than reusing them.
            logger.error(x, x);
            ch.close();
            throw x;
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ClientException("shutting down", e);
        } finally {
            recycle(ch);
        }
    }

    protected void recycle(OSEChannel ch) {
        // Read once into a local because shutdown, which is synchronized while this method is not,
        // may clear the field at any time; a channel returned after shutdown is simply dropped.
        final OSEChannelPool<OSEChannel> cp = channelPool;
        if (cp != null) {
            if (ch.isValid()) {
                cp.recycle(ch);
            } else {
                cp.discard(ch);
            }
        }
    }

    /**
     * Send the transaction to the server on an available channel. A
     * {@link RuntimeException} causes up to {@code sendRetryLimit} retries
     * before it is rethrown.
     *
     * @param txn
     *            the transaction to send
     */
    public void send(ParkableTransaction txn) {
        // Uses a post-decrement, so the total number of attempts is sendRetryLimit + 1: a limit of
        // 1 allows two attempts and 0 allows one. Each retry calls sendImpl again and so takes a
        // fresh channel from the pool.
        int retriesAvail = config.sendRetryLimit;
        for (;;) {
            try {
                sendImpl(txn);
                return;
            } catch (final RuntimeException x) {
                if (retriesAvail-- > 0) {
                    continue;
                }
                throw x;
            }
        }
    }

    private TransactionCodec createTransactionCodec() {
        // A new length-prefixed codec is built on each call from the config's length and segment
        // codecs.
        return new PrependLengthTransactionCodec(config.lengthCodec, config.segmentCodec);
    }

    public MessageCodec createMessageCodec() {
        return new MessageCodec(createTransactionCodec(), messageAPIEncoding);
    }

    public synchronized void start() throws Exception {
        // Cluster info takes priority over host; either way config.port is used for every target.
        if (config.clusterInfo != null) {
            connect(config.clusterInfo, config.port);
        } else {
            connect(config.host, config.port);
        }
    }

    @Override public synchronized void shutdown() {
        // The field is cleared after the pool is shut down, so connect can build a new pool.
        Services.shutdown(channelPool);
        channelPool = null;
    }

    public void setMessageApiEncoding(final MessageApiEncoding apie) {
        messageAPIEncoding = apie;
    }
}
