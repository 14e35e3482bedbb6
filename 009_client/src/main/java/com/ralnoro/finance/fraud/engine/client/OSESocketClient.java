/*
 * Opens pooled Netty TCP connections to one or more OSE hosts and sends transactions over them.
 * start, or one of the connect methods, builds one Bootstrap per host and hands them to a
 * ClientSocketChannelPool that is started at once. channelPool stays null until then, and becomes
 * null again after stopChannelPool. Every new channel gets its pipeline from initChannel: an
 * optional logger, an encoder, and a decoder that wraps the channel in a ClientSocketChannel. send
 * takes a valid channel from the pool, submits the transaction, then returns the channel to the
 * pool or discards it, and retries on runtime failures. setMessageApiEncoding must be called
 * before connecting, because bootstrap creation and every codec read that encoding.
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
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * OSESocketClient implements a socket connection to an OSE server.
 */
public class OSESocketClient implements Shutdownable
{
	private static final Logger logger = Logger.getLogger(OSESocketClient.class);

    public final OSESocketClientConfig config;

	/**
	 * Volatile so the unsynchronized send path sees the latest pool; that path copies it into a
	 * local once, because stopChannelPool may set it to null at any moment.
	 */
	private volatile OSEChannelPool <OSEChannel> channelPool;

	/**
	 * Local address that every bootstrap binds to; only subclasses or classes in this package can
	 * assign it.
	 */
	protected InetSocketAddress localSocketAddress;

    /**
     * Supplies the API used for YYY insertion and the encoding given to each MessageCodec; it
     * stays null until setMessageApiEncoding, and createBootstrap dereferences it.
     */
    private MessageApiEncoding messageAPIEncoding;

    /**
     * Ensure that the YYY segment is present, directly after the SMH segment.
     *
     * @param   mc      The message content
     * @param   api     The message API
     * @return          The updated message content
     */
    public static MessageContent insertYyyIfAbsent( MessageContent mc, MessageAPI api )
    {
        // Example: [SMH, A, B] has no YYY, so the loop falls through and the result is [SMH, YYY,
        // A, B]; [SMH, YYY, A] is returned as is, and [SMH, A, YYY] throws.
        SegmentType[] segs = mc.getSegmentTypes( api );
        // Checked only when assertions are enabled; the insertion below assumes SMH sits at index
        // 0.
        assert segs[0] == SegmentType.SMH;
        for( int i=0; i<segs.length; i++ )
        {
            if( segs[i] == SegmentType.YYY )
            {
                if( i == 1 ) return mc;
                throw new ConfigurationException( SegmentType.YYY + " must come after " + SegmentType.SMH );
            }
        }

        // Grow by one slot; the copy's last slot is null until the shift below fills it.
        segs = Arrays.copyOf( segs, segs.length+1 );
        // Shifts entries 1..n-1 right by one, since the length (new length minus 2) equals the old
        // count after SMH: [SMH, A, B, null] becomes [SMH, A, A, B].
        System.arraycopy( segs, 1, segs, 2, segs.length-2 );
        // Overwrites the duplicate left at index 1 by the shift.
        segs[1] = SegmentType.YYY;
        return new MessageContent( segs );
    }

	/**
	 * Create a client with a default configuration.
	 */
	public OSESocketClient() {
       this( new OSESocketClientConfig());
    }

    public OSESocketClient( OSESocketClientConfig config) {
        this.config = config;
	}

    /**
     * Connect to an OSE socket server at the specified hostname and port.
     * This method has no effect on a running client (connected) nor on
     * a client that has a client pool.  If the client needs to connect
     * to a new hostname or port, state must be stopped, configured and
     * restarted.
     */
    public synchronized void connect( String host, int port)
    {
        // While a pool exists, a further connect is ignored, even for a different host or port.
        if( channelPool == null )
        {
            channelPool = connectToSocket( host, port);
        }
    }

    private synchronized void connect( ClusterInfo info, int port)
    {
        if( channelPool == null )
        {
            // One bootstrap per cluster member, all on the same port, and all fed into a single
            // pool.
            Bootstrap[] bootstraps = new Bootstrap[ info.members.size() ];
            for( int i=0; i<info.members.size(); i++ )
            {
                bootstraps[i] = createBootstrap( info.members.get(i).host, port);
            }
            channelPool = createChannelPool( bootstraps );
        }
    }

    /**
     * @param   hostnames   Collection of host names
     * @param   port
     */
    public synchronized void connect( Collection <String> hostnames, int port)
    {
        if( channelPool == null )
        {
            Bootstrap[] bootstraps = new Bootstrap[ hostnames.size() ];

            // The collection may have no index access, so the slot counter advances by hand in
            // iteration order.
            int i = 0;
            for( String hostname : hostnames)
            {
                bootstraps[i++] = createBootstrap( hostname, port);
            }

            channelPool = createChannelPool( bootstraps );
        }
    }

	/**
	 * Opens a TCP connection to an OSE hosts listening at the specified port.
	 */
	private OSEChannelPool <OSEChannel> connectToSocket( String host, int port)
	{
        Bootstrap b = createBootstrap( host, port);
        return createChannelPool( b );
	}

    /**
     * The pool is started before it is returned, so it is already live when the caller assigns it
     * to channelPool.
     */
    protected OSEChannelPool <OSEChannel> createChannelPool( Bootstrap... b)
    {
        OSEChannelPool <OSEChannel> rv = new ClientSocketChannelPool(this, b);
        rv.start();
        return rv;
    }

    protected MessageDecoder createMessageDecoder( Channel ch)
    {
        // A fresh codec for each channel, shared by that channel's ClientSocketChannel and its
        // decoder.
        MessageCodec codec = createMessageCodec();
        ClientSocketChannel x = new ClientSocketChannel( ch, codec, config.submitTimeoutNanos, config.flush);
        return new ClientMessageDecoder( x, codec);
    }

    protected PipelineLogger createPipelineLogger()
    {
        return new PipelineLogger( ClientSocketChannel.class, config.logPipelineMessages);
    }

    protected void initChannel(Channel ch)
    {
        ChannelPipeline p = ch.pipeline();
        // Added first, ahead of the encoder and decoder.
        if( this.config.logPipelineEvents)
        {
            p.addLast( createPipelineLogger());
        }
        // Encodes with config.requestMessageContent, which createBootstrap has already rewritten
        // so that YYY follows SMH.
        p.addLast( new MessageEncoder( createTransactionCodec(), config.requestMessageContent));
        p.addLast( createMessageDecoder( ch));
    }

    private Bootstrap createBootstrap( String host, int port)
    {
        // A null or blank host, or a port of zero or less, fails before any Netty object is
        // created.
        if( host == null || host.trim().isEmpty())
        {
            throw new ConfigurationException( "\"host\" not set");
        }
        if( port <= 0 )
        {
            throw new ConfigurationException( "\"port\" not set");
        }

        Bootstrap b = new Bootstrap();

        b.option( ChannelOption.SO_REUSEADDR, Boolean.TRUE);
        b.option( ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
        b.option( ChannelOption.SO_RCVBUF, config.recvBufferLength);
        b.option( ChannelOption.SO_SNDBUF, config.sendBufferLength);
        // The constructor argument true asks the pooled allocator to prefer direct buffers.
        b.option( ChannelOption.ALLOCATOR, new PooledByteBufAllocator( true));
        b.localAddress( localSocketAddress);
        b.remoteAddress( host, port);

        IOThreadFactory f = new IOThreadFactory( config.name, true);
        b.channel( NioSocketChannel.class);

        final NioEventLoopGroup lg;

        // A negative threadCount selects an automatic size: twice the processor count, capped by
        // channelLimit. For example, 4 processors and a channelLimit of 5 give min(5, 8) = 5
        // threads. Each bootstrap gets its own group of that size.
        int threadCnt = config.threadCount;
        if( threadCnt < 0 )
        {
            int max = 2 * Runtime.getRuntime().availableProcessors();
            threadCnt = Math.min( this.config.channelLimit, max );
        }

        lg = new NioEventLoopGroup( threadCnt, f);
        b.group( lg);

        // ensure YYY is present in the requested message content
        config.requestMessageContent = insertYyyIfAbsent( config.requestMessageContent, messageAPIEncoding.api );

        // Netty runs this initializer for each channel it opens, and it delegates to the
        // overridable initChannel. The YYY rewrite above runs once per bootstrap, and after the
        // first call it returns the content unchanged.
        b.handler(new ChannelInitializer <Channel>()
        {
            @Override
            public void initChannel(Channel ch) throws Exception
            {
                OSESocketClient.this.initChannel( ch);
            }
        });

        return b;
    }


    protected OSEChannel getAvailableChannel()
    {
        OSEChannel rv;
        // A single read of the volatile field, so the null check and the use below see the same
        // pool.
        OSEChannelPool <OSEChannel> cp = channelPool;
        if( cp == null )
        {
            throw new IllegalStateException( "client is not connected");
        }
        rv = cp.next();
        // Invalid channels are discarded and the next one is taken, until next() yields a valid
        // channel.
        while( !rv.isValid() )
        {
            cp.discard( rv);
            rv = cp.next();
        }

        return rv;
    }

    protected void sendImpl( ParkableTransaction txn)
    {
        OSEChannel ch = getAvailableChannel();

        try
        {
            ch.submit( txn);
        }
        catch( RuntimeException x )
        {
            // The failing channel is closed before rethrowing, so a retry in send picks up another
            // channel.
            logger.error( x, x);
            ch.close();
            throw x;
        }
        catch( InterruptedException e )
        {
            // Restores the interrupt flag that the InterruptedException cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            throw new ClientException( "shutting down", e);
        }
        finally
        {
            // Runs on success and on failure; recycle uses isValid to choose between returning the
            // channel and discarding it.
            recycle( ch);
        }
    }

    protected void recycle( OSEChannel ch)
    {
        // Once stopChannelPool has cleared the pool, the channel is simply dropped.
        OSEChannelPool <OSEChannel> cp = channelPool;
        if( cp != null )
        {
            if( ch.isValid() )
            {
                cp.recycle( ch);
            }
            else
            {
                cp.discard( ch);
            }
        }
    }

    /**
     * send TransactionTxn to the OSE server - possibly retrying if an exception
     * occurs.
     */
    public void send( ParkableTransaction txn)
    {
        // Any RuntimeException from sendImpl is retried, including the IllegalStateException for
        // an unconnected client. With sendRetryLimit 2, failures leave 2, then 1, then 0, so the
        // third failure is thrown, for 3 attempts in all.
        int retriesAvail = config.sendRetryLimit;

        while( true )
        {
            try
            {
                sendImpl( txn);
                return;
            }
            catch( RuntimeException x )
            {
                // Post-decrement: the counter is tested before it drops, which allows
                // sendRetryLimit + 1 attempts.
                if( retriesAvail-- <= 0 )
                {
                    throw x;
                }
            }
        }
    }

    public TransactionCodec createTransactionCodec()
    {
        return new PrependLengthTransactionCodec(
            this.config.lengthCodec,
            this.config.segmentCodec);
    }

    public MessageCodec createMessageCodec()
    {
        return new MessageCodec( createTransactionCodec(), messageAPIEncoding);
    }

    /**
     * Starts this service. This method must be called before any
     * transactions are processed.
     */
    public synchronized void start() throws Exception
    {
        // Cluster members take precedence over host when both are configured.
        if( this.config.clusterInfo != null )
        {
            connect( this.config.clusterInfo, this.config.port);
        }
        else
        {
            connect( this.config.host, this.config.port );
        }
    }


    /**
     * Stops the channel pool and releases it.
     */
    public synchronized void stopChannelPool()
    {
        Services.shutdown( channelPool);
        // Clearing the field lets a later start build a fresh pool, since every connect method
        // acts only on a null pool.
        this.channelPool = null;
    }

    @Override
    public synchronized void shutdown()
    {
        stopChannelPool();
    }

    /**
     * Sets the message API encoding
     */
    public void setMessageApiEncoding(MessageApiEncoding apie)
    {
        this.messageAPIEncoding = apie;
    }

}
