package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.actions.ActionContext;
import com.ralnoro.finance.fraud.analysis.components.ASComponent;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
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
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.ssl.SslContext;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Receives rows to index (IndexableMap objects, as Netty's ObjectEncoder writes them; over SSL
 * with netty.rtm.ssl.txt, from the key store the HTTP server uses) and hands each one, in the
 * context of a "/streamIndex" request, to the actions: the streaming rule index takes it.
 */
public class NettyRtmServer extends ASComponent {
	private static final Logger trace = Logger.getLogger(NettyRtmServer.class);
	private static final URI STREAM_INDEX = URI.create("/streamIndex");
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
			final SslContext ssl = NettyHttpServer.getSslContext(getAnalysisConfiguration().isRtmSsl());
			ch = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel c) {
							if (ssl != null) {
								c.pipeline().addLast(ssl.newHandler(c.alloc()));
							}
							c.pipeline().addLast(new ObjectDecoder(ClassResolvers.cacheDisabled(getClass().getClassLoader())),
									new RowHandler());
						}
					}).bind(getAnalysisConfiguration().getRtmPort()).sync().channel();
			getAnalysisConfiguration().setStartedConnector();
			trace.info("RTM listening on " + ch.localAddress());
			ch.closeFuture().sync();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IndexException(e.getLocalizedMessage(), e);
		} finally {
			stop();
		}
	}

	private class RowHandler extends SimpleChannelInboundHandler<IndexableMap> {
		@Override
		protected void channelRead0(ChannelHandlerContext c, IndexableMap row) throws Exception {
			for (AbstractAction action : getActions()) {
				ActionContext ctx = new ActionContext();
				ctx.setIndexableMap(row);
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
			ch.close().awaitUninterruptibly();
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
