/*
 * Netty HTTPS/HTTP server component that binds a port and serves each connection with an
 * HttpServerInitializer built from the actions and the configuration's JSON mapper. startUp picks
 * the port, optionally builds an SSL context from key store system properties, and binds. It then
 * blocks until the server channel closes, and shuts both event loop groups down on the way out.
 * stop closes the channel saved by startUp, which ends the wait in startUp, and also shuts the
 * groups down, so stop is called from a different thread than startUp.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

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

public class NettyHttpServer extends ASComponent {
	private static final Logger trace = Logger.getLogger(NettyHttpServer.class);
	private Channel ch;
	private NioEventLoopGroup bossGroup;
	private NioEventLoopGroup workerGroup;
	/**
	 * 0 means no override; startUp then uses the port from NettyConfiguration.
	 */
	private int overridePort = 0;
	
	/**
	 * @param ai
	 * @param allConnectorsRunning
	 * @param connectorType
	 */
	public NettyHttpServer(ApplicationInitializer ai,
			boolean allConnectorsRunning, 
			ConnectorType connectorType,
			List<AbstractAction> actions) {
		this(ai, 0, allConnectorsRunning, connectorType, actions);

	}
	
	/**
	 * 
	 * @param ai
	 * @param port
	 * @param allConnectorsRunning
	 * @param connectorType
	 */
	public NettyHttpServer(ApplicationInitializer ai,
							final int port,
							boolean allConnectorsRunning,
							ConnectorType connectorType,
							List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, NettyConfiguration.class, connectorType, actions);
		this.overridePort = port;
	}
	
	/**
	 * startup the HTTP server module
	 * @throws IndexException
	 */
	@Override
	public void startUp() throws IndexException, DbException {
		// For example, an override of 8443 is used as is, while the 0 passed by the four-argument
		// constructor selects the configured port.
		int port = (this.overridePort > 0) ? overridePort : getConfiguration().getPort();
		
		final SslContext sslCtx = getSslContext(getConfiguration().isSsl());

		// A single boss thread accepts connections, and the worker group, at its default size,
		// handles their I/O.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.option(ChannelOption.SO_BACKLOG, 1024);
			b.option(ChannelOption.SO_REUSEADDR, true);
			b.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			b.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.handler(new LoggingHandler(LogLevel.INFO))
				.childHandler(new HttpServerInitializer(
						getActions(),
						getConfiguration().getMapper(),
						sslCtx));
			// The connector is marked as started before the bind, so a bind failure still leaves
			// it marked.
			getConfiguration().setStartedConnector();
			ch = b.bind(port).sync().channel();

			// Blocks the calling thread until the channel is closed, for example by stop().
			ch.closeFuture().sync();
		} catch (InterruptedException e) {
			// restore the interrupt flag
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before wrapping, so callers up the stack can still
			// see the interrupt.
			throw new IndexException(e.getLocalizedMessage(), e);
		} finally {
			// Runs on every exit, including a bind failure, so the event loop threads do not stay
			// alive.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	/**
	 * get the configuration object
	 * @return
	 */
	protected NettyConfiguration getConfiguration(){
		return (NettyConfiguration) super.getAnalysisConfiguration();
	}
	
	/**
	 * builds the SSL context from the key store system properties,
	 * null when SSL is off
	 * @param isSsl
	 */
	public static SslContext getSslContext (boolean isSsl) throws IndexException{
		SslContext sslCtx = null;
		if (isSsl) {
            // expect the JKS store of the keys to be passed in as system properties
            String keyStorePW = System.getProperty("javax.net.ssl.keyStorePassword");
            // The password is checked before the file name, so when both are missing the password
            // error is reported.
            if (keyStorePW == null) {
                throw new IndexException("The server was not setup for SSL operations, the SSL credentials were not found in the credential store.");                
            }
            char[] keyStorePassword = keyStorePW.toCharArray();
            String keyStoreFileName = System.getProperty("javax.net.ssl.keyStore");
            if (keyStoreFileName == null) {
                throw new IndexException ("The system property javax.net.ssl.keyStore needs to be set when using SSL");
            }
            try {
                KeyStore ks = KeyStore.getInstance("JKS");
                // try-with-resources closes the key store file even when load fails.
                try (FileInputStream keyStoreIn = new FileInputStream(keyStoreFileName)) {
                    ks.load(keyStoreIn, keyStorePassword);
                }
 
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyStorePassword);
                sslCtx = SslContextBuilder.forServer(kmf).build();
            } catch (Throwable t) {
                trace.error("Initialization of SSL failed", t);
                throw new IndexException("Could not initialize SSL", t);
            }
        }

		return sslCtx;
	}

	/**
	 * stop the server
	 */
	@Override
	public void stop() {
		if (this.ch != null) {
			ChannelFuture close = ch.close();
			// Waits for the close without reacting to interrupts, so the groups are shut down only
			// after the channel is fully closed.
			close.awaitUninterruptibly();
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}
	
}
