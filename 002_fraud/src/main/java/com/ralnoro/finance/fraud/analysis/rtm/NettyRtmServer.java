/*
 * Runs a TCP server that decodes serialized rows and passes each one to every configured action.
 * startUp() builds the boss and worker event loops and binds the RTM port. Each connection gets a
 * pipeline of optional SSL, an object decoder limited to the row classes, and the row handler.
 * startUp() then blocks until the server channel closes, and its finally calls stop() to release
 * the channel and event loops. An error on a connection is logged and closes only that connection.
 */
package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.http.NettyConfiguration;
import com.ralnoro.finance.fraud.analysis.http.NettyHttpServer;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.ssl.SslContext;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Receives rows to index (IndexableMap objects, as Netty's ObjectEncoder writes them; over SSL
 * with netty.rtm.ssl.txt, from the key store the HTTP server uses) and hands each one, in the
 * context of a "/streamIndex" request, to the actions: the streaming rule index takes it.
 */
public class NettyRtmServer extends ASComponent {
	private static final Logger trace = Logger.getLogger(NettyRtmServer.class);
	/**
	 * Every action receives this request path, so it handles the row as a stream-index request.
	 */
	private static final URI STREAM_INDEX = URI.create("/streamIndex");
	/**
	 * Resolves classes with this class's loader, with no cache between lookups.
	 */
	private static final ClassResolver ROW_CLASS_LOADER = ClassResolvers.cacheDisabled(NettyRtmServer.class.getClassLoader());
	/**
	 * The exact class names that may appear in a serialized row; any other name fails decoding in
	 * resolveRowClass.
	 */
	private static final Set<String> ROW_CLASSES = new HashSet<String>(Arrays.asList(IndexableMap.class.getName(),
			ESIndexableMap.class.getName(), HashMap.class.getName(), String.class.getName(), Boolean.class.getName(),
			Character.class.getName(), Number.class.getName(), Byte.class.getName(), Short.class.getName(),
			Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName(),
			BigDecimal.class.getName(), BigInteger.class.getName(), Date.class.getName(), java.sql.Date.class.getName(),
			Time.class.getName(), Timestamp.class.getName(), byte[].class.getName()));
	/**
	 * The boss group, with one thread, accepts connections; the worker group does the reads and
	 * decoding for them. Both are created together in startUp(), so stop() checks only one.
	 */
	private NioEventLoopGroup bossGroup;
	private NioEventLoopGroup workerGroup;
	private Channel ch;

	public NettyRtmServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType,
			List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, NettyConfiguration.class, connectorType, actions);
	}

	/**
	 * Binds the port and serves until stopped.
	 */
	@Override
	public void startUp() throws IndexException {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		try {
			// The SSL context is null when RTM SSL is off, and connections are then plain TCP.
			final SslContext ssl = NettyHttpServer.getSslContext(getAnalysisConfiguration().isRtmSsl());
			ch = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel c) {
							if (ssl != null) {
								// The SSL handler goes first, so the decoder receives decrypted
								// bytes.
								c.pipeline().addLast(ssl.newHandler(c.alloc()));
							}
							c.pipeline().addLast(new ObjectDecoder(NettyRtmServer::resolveRowClass), new RowHandler());
						}
					}).bind(getAnalysisConfiguration().getRtmPort()).sync().channel();
			// Reached only after the bind has succeeded, so the connector is marked started only
			// once the port is listening.
			getAnalysisConfiguration().setStartedConnector();
			trace.info("RTM listening on " + ch.localAddress());
			// Blocks the connector's thread until the server channel is closed; if the bind fails,
			// the finally still releases the event loops.
			ch.closeFuture().sync();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the interruption, so callers up the
			// stack can still see it.
			Thread.currentThread().interrupt();
			throw new IndexException(e.getLocalizedMessage(), e);
		} finally {
			stop();
		}
	}

	/**
	 * Only the classes a row is written with (the row, its map and its column values) are read
	 * from the stream; any other class fails the decoding and the connection is closed. A
	 * ClassNotFoundException would not do: the decoder then loads the class itself.
	 */
	private static Class<?> resolveRowClass(String className) throws ClassNotFoundException {
		if (!ROW_CLASSES.contains(className)) {
			throw new SecurityException("not a class of a row: " + className);
		}
		return ROW_CLASS_LOADER.resolve(className);
	}

	/**
	 * Handles only messages that are IndexableMap instances; it is the last handler in the
	 * pipeline.
	 */
	private class RowHandler extends SimpleChannelInboundHandler<IndexableMap> {
		@Override
		protected void channelRead0(ChannelHandlerContext c, IndexableMap row) throws Exception {
			for (AbstractAction action : getActions()) {
				// Each action gets a fresh context holding the row, so no state carries from one
				// action to the next.
				ActionContext ctx = new ActionContext();
				ctx.setIndexableMap(row);
				// Output goes to a null stream, so whatever an action writes is discarded; if an
				// action throws, the remaining actions do not run for that row.
				action.run(ctx, STREAM_INDEX, null, OutputStream.nullOutputStream());
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext c, Throwable cause) {
			trace.error(cause.getLocalizedMessage(), cause);
			c.close();
		}
	}

	@Override
	public void stop() {
		if (ch != null) {
			// Waits for the server channel to close, which ends the closeFuture().sync() in
			// startUp().
			ch.close().awaitUninterruptibly();
		}
		if (bossGroup != null) {
			// Starts shutting down the event loops without waiting for them to finish.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
