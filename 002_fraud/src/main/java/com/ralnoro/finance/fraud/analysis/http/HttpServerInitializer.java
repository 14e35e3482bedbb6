package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The pipeline of each HTTP connection: TLS when an SSL context is given, the HTTP codec, then
 * the handler that hands each request to the actions.
 */
public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {
	private final List<AbstractAction> actions;
	private final ObjectMapper mapper;
	private final SslContext sslCtx;

	public HttpServerInitializer(List<AbstractAction> actions, ObjectMapper mapper, SslContext sslCtx) {
		this.actions = actions;
		this.mapper = mapper;
		this.sslCtx = sslCtx;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ChannelPipeline p = ch.pipeline();
		if (sslCtx != null) {
			p.addLast(sslCtx.newHandler(ch.alloc()));
		}
		p.addLast(new HttpServerCodec());
		p.addLast(new HttpServerHandler(actions, mapper));
	}
}
