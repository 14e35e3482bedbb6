/*
 * Serves the Lucene index over HTTP or HTTPS with Netty. startUp first runs the inherited
 * start-up, which initialises the configuration and fills the action list. It then binds a server
 * channel whose child pipeline HttpServerInitializer builds from those actions, the
 * configuration's mapper and an optional SSL context. The call blocks until the bound channel
 * closes, which stop triggers, and then shuts down both event loop groups. The channel and groups
 * are kept in fields so that stop, called from another thread such as the shutdown hook, can reach
 * them.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.apache.log4j.Logger;

public class HttpTAServer extends LuceneIndexServer {
	private static final Logger trace = Logger.getLogger(HttpTAServer.class);
	private Channel ch;
    private NioEventLoopGroup bossGroup;
    private NioEventLoopGroup workerGroup;
	/**
	 * A positive value overrides the configured port; 0 means the configuration decides.
	 */
	private int overridePort = 0;
	/**
	 * Constructor
	 * 
	 * @param ai bean factory initializer
	 * @param allConnectorsRunning whether all connectors are running
	 * @param connectorType the connector type
	 * @param actions the action objects 
	 */
	public HttpTAServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType, List<AbstractAction> actions) throws DbException{
		// Passes port 0 so the configured port is used.
		this(ai, 0, allConnectorsRunning, connectorType, actions);
	}
	public HttpTAServer(ApplicationInitializer ai, int port, boolean allConnectorsRunning, ConnectorType connectorType, List<AbstractAction> actions) throws DbException{
		super(ai, allConnectorsRunning, connectorType, actions);
		this.overridePort = port;
	}	
	@Override
	public void startUp() throws IndexException, DbException{
		super.startUp();
		// For example, constructed with 9000 the server binds 9000; with 0 or a negative value it
		// binds getConfiguration().getPort().
		int port = this.overridePort > 0 ? this.overridePort : super.getConfiguration().getPort();
        final SslContext sslCtx = getSslContext (super.getConfiguration().isSsl());        
        // One boss thread accepts connections, while the worker group uses Netty's default thread
        // count and runs the handlers.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup ();
        try {
        	ServerBootstrap b = new ServerBootstrap();
        	// These options apply to the server channel: a backlog for pending connections,
        	// address reuse so a restart can rebind a port still in TIME_WAIT, and the pooled
        	// buffer allocator.
        	b.option(ChannelOption.SO_BACKLOG, 1024);
        	b.option(ChannelOption.SO_REUSEADDR, true);
            b.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);        	
            b.group(this.bossGroup, this.workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .childHandler(new HttpServerInitializer(getActions(), super.getConfiguration().getMapper(), sslCtx));
            super.getConfiguration().setStartedConnector();
            // The first sync waits for the bind and rethrows a bind failure. The second sync
            // blocks until stop closes the channel.
            ch = b.bind(port).sync().channel();
            ch.closeFuture().sync();
        } catch (InterruptedException e) {
        	// An interruption while waiting is wrapped in IndexException, and the finally block
        	// still shuts down both groups.
        	throw new IndexException(e.getLocalizedMessage(), e);
		} finally {
	        bossGroup.shutdownGracefully();
	        workerGroup.shutdownGracefully();
		}
	}
	/**
	 * @return context
	 */
	private SslContext getSslContext(boolean isSsl) throws IndexException {
		// Returns null when SSL is off. Otherwise it loads a JKS key store from the
		// javax.net.ssl.keyStore file, using the javax.net.ssl.keyStorePassword property for both
		// the store and its keys. A missing property throws IndexException before any file is
		// opened. Any failure while loading or building is logged and wrapped in IndexException.
		SslContext sslCtx = null;
        if (isSsl) {
        	String keyStorePW = System.getProperty("javax.net.ssl.keyStorePassword");
        	if (keyStorePW == null)
    			throw new IndexException("The server was not setup for SSL operations, the SSL credentials were not found in the credential store.");
        	char[] keyStorePassword = keyStorePW.toCharArray();
        	String keyStoreFileName = System.getProperty("javax.net.ssl.keyStore");
        	if (keyStoreFileName == null)
        		throw new IndexException("The system property javax.net.ssl.keyStore needs to be set when using SSL");
	        try {	        	
	        	KeyStore ks = KeyStore.getInstance("JKS");
	        	try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
	        		ks.load(keyStoreStream, keyStorePassword);
	        	}
	        	final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	        	kmf.init(ks, keyStorePassword);
	        	sslCtx = SslContextBuilder.forServer(kmf).build();
	        } catch (Throwable t) {
	        	trace.error("Initialization of SSL failed", t);
	        	throw new IndexException("Could not initialize SSL", t);
	        }
        }
		return sslCtx;		
	}
	@Override
	public void stop() {
		// The null checks let stop run before startUp has bound or created the groups, as the
		// shutdown hook may do. Closing the channel releases the blocked startUp.
		if (ch != null){
			ChannelFuture close = ch.close();
			close.awaitUninterruptibly();
		}
		if (this.bossGroup != null)
			this.bossGroup.shutdownGracefully();
	    if (workerGroup != null)
	    	this.workerGroup.shutdownGracefully();
	}
}
