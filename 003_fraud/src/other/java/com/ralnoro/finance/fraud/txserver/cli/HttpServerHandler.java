/*
 * Netty inbound handler that answers HTTP requests with JSON produced by the actions. A request
 * message resets the stored request and body, may send 100 Continue, and is checked against its
 * Authorization header. Content chunks are appended to the body, and the last chunk triggers
 * writeResponse. That method deserialises the body, runs each action against the request URI and
 * writes one full response. Writes are only flushed in channelReadComplete. Every incoming message
 * is released here and not passed on, and because request and body are fields, an instance handles
 * one request at a time.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import static io.netty.handler.codec.http.HttpHeaders.Names.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaders.Names.COOKIE;
import static io.netty.handler.codec.http.HttpHeaders.Names.DATE;
import static io.netty.handler.codec.http.HttpHeaders.Names.SERVER;
import static io.netty.handler.codec.http.HttpHeaders.Values.KEEP_ALIVE;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;

import com.ralnoro.finance.fraud.analysis.data.model.error.NettyErrorMessage;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;
import com.ralnoro.finserv.creditfraud.common.util.DatabaseProperties;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger trace = Logger.getLogger(HttpServerHandler.class);
    private static final String SERVER_NAME = "Transaction Analysis Engine";
    private final List<AbstractAction> actions;
	@Inject @Named(value="tdrDatabaseProperties")
    private DatabaseProperties properties;
    /**
     * This is only the initial StringBuilder capacity; larger bodies grow the builder.
     */
    private static final int BODY_CAPACITY = 1000;
	/**
	 * Null means no accepted request is in progress, so content that follows a rejected request is
	 * dropped.
	 */
	private StringBuilder body = null;
    private HttpRequest request;
    private final ObjectMapper mapper;

    public HttpServerHandler(List<AbstractAction> actions, ObjectMapper mapper) {
        this.actions = actions;
		this.mapper = mapper;
    }
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            if (msg instanceof HttpRequest) {
                // A FullHttpRequest is both a request and last content, so such a message goes
                // through this branch and the content branch in the same call.
                HttpRequest req = this.request = (HttpRequest) msg;
                this.body= new StringBuilder (BODY_CAPACITY);
                if (HttpHeaders.is100ContinueExpected(req)) {
                    send100Continue(ctx);
                }
                boolean isAuthenticated = authenticateHttpHeader(req);
                // A rejected request gets a bare 401, and the channel closes once that is written.
                // Clearing body makes the content branch ignore the rest of this request.
                if (!isAuthenticated){
            		ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED))
    	            .addListener(ChannelFutureListener.CLOSE);                	
                    this.body = null;
                    return;
                }
            }
            if (msg instanceof HttpContent) {
                if (body == null) {
                    return;
                }
                HttpContent httpContent = (HttpContent) msg;
                ByteBuf content = httpContent.content();
                if (content.isReadable()) {
                    body.append(content.toString(CharsetUtil.UTF_8));
                }
                if (msg instanceof LastHttpContent) {
                    LastHttpContent trailer = (LastHttpContent) msg;
                    // writeResponse returns the keep-alive flag. When it is false, an empty write
                    // is queued behind the response, and the channel closes once that write
                    // completes.
                    if (!writeResponse(trailer, ctx)) {
                        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                    }
                }
            }
        } finally {
            // The reference count is released on every path, including the early returns, because
            // this handler consumes the message.
            ReferenceCountUtil.release(msg);
        }
    }
    private static void send100Continue(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        // This is written but not flushed; channelReadComplete flushes it.
        ctx.write(response);
    }
    /**
     * Written to, and received from, the client
     * @param currentObj current object
     * @param ctx connection context
     * @return whether the connection is kept alive
     */
    private boolean writeResponse(HttpObject currentObj, ChannelHandlerContext ctx) {
        // Keep-alive, URI and cookies all come from the request stored when this exchange began.
        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        URI uri = URI.create(request.getUri());
        ActionContext actx = new ActionContext();
        SearchPayloadDTO spBody = getBody();
        actx.setBody(spBody);
        // The schema name is derived from the request URI by ActionContext.getSchema.
        String schema = ActionContext.getSchema(uri);
        actx.setSchemaName(schema);
        ByteArrayOutputStream bo = new ByteArrayOutputStream(200000);
        boolean isRun = false;
        HttpResponseStatus status = HttpResponseStatus.OK;
        try {
        	for (AbstractAction action : this.actions){
        		// The run call comes before || so that every action runs even after an earlier one
        		// returned true.
        		isRun = action.run (actx, uri, null, bo) || isRun;
        	}
		} catch (Exception e) {
			trace.error(e.getMessage(), e);
			status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
			String error = generateJSONError(new NettyErrorMessage(HttpResponseStatus.INTERNAL_SERVER_ERROR, "Failed:"+uri.toString(), e));
			try {
				bo.write(error.getBytes());
			} catch (IOException ioException) {
			}
		}
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.wrappedBuffer(bo.toByteArray()));
        LocalDateTime dateTime = LocalDateTime.now();
        // Joda's basic ISO format is compact and carries no zone, because the value is a
        // LocalDateTime.
        response.headers().set(DATE, dateTime.toString(ISODateTimeFormat.basicDateTime()));
        response.headers().set(SERVER, SERVER_NAME);
        response.headers().set(CONTENT_TYPE, "application/json");
        // The length is the byte count of the buffer wrapped above.
        response.headers().set(CONTENT_LENGTH, response.content().readableBytes());
        if (keepAlive) {
            response.headers().set(CONNECTION, KEEP_ALIVE);
        }        
        // Each cookie the client sent is echoed back as its own Set-Cookie header. A request with
        // no Cookie header instead gets a tas-http cookie holding the value Version.identify()
        // maps to the key ".version".
        String cookieString = request.headers().get(COOKIE);
        if (cookieString != null) {
            Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieString.toString());
            if (!cookies.isEmpty()) {
                for (Cookie cookie : cookies) {
                    response.headers().add(HttpHeaders.Names.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
                }
            }
        }
        else
        	response.headers().add(HttpHeaders.Names.SET_COOKIE, ServerCookieEncoder.STRICT.encode("tas-http", String.valueOf(Version.identify().get(".version"))));
        // This is written but not flushed; channelReadComplete flushes it.
        ctx.write(response);
        return keepAlive;
    }
    /**
     * Returns null when the body is empty or cannot be mapped to SearchPayloadDTO. Mapping errors
     * are logged, not thrown, so the actions then run with a null body.
     */
    private SearchPayloadDTO getBody(){
    	SearchPayloadDTO ret = null;
    	String bodyValue = String.valueOf(body);
        if (trace.isTraceEnabled())
        	trace.trace("paylaod body from client: "+ bodyValue);
    	if (!bodyValue.isEmpty()){
    		try {
    			ret = this.mapper.readValue(bodyValue.getBytes(), SearchPayloadDTO.class);
    		} catch (Exception e) {
    			trace.error(e.getLocalizedMessage(), e);
    		}
    	}
    	return ret;
    }
    /**
     * Takes the text after the first space of the Authorization header, Base64-decodes it and
     * splits it on colons. authenticate is consulted only when there are at least two parts.
     * Without the header, or with fewer parts, the result stays true.
     */
    private boolean authenticateHttpHeader(HttpRequest req){
    	boolean ret = true;
    	String headerValue = HttpHeaders.getHeader(req, "Authorization");
    	if (headerValue != null){
    		String data = headerValue.substring(headerValue.indexOf(' ')+1);
    		byte[] bytes = Base64.decodeBase64(data);
    		String[] usernameAndPassword = new String(bytes).split(":");
    		if (usernameAndPassword != null && usernameAndPassword.length>=2 
    				&& usernameAndPassword[0] != null && usernameAndPassword[1] != null)
    		ret = authenticate(usernameAndPassword[0], usernameAndPassword[1]);
    	}
    	return ret;
    }
    private boolean authenticate(String username, String password){
	    return true;
    }
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed after every caught exception, which also ends a keep-alive
        // connection.
        String val = generateJSONError(new NettyErrorMessage(HttpResponseStatus.INTERNAL_SERVER_ERROR, cause.getMessage(), cause));
        ctx.writeAndFlush(val);
        trace.error(cause.getLocalizedMessage()+":"+val, cause);
        ctx.close();
    }
    private String generateJSONError(NettyErrorMessage msg) {
    	// This fallback, built from the NOT_FOUND status text, is returned when Jackson cannot
    	// serialise the message.
    	String val = "{"+ NOT_FOUND.toString() +"}";
    	try {
			val = mapper.writeValueAsString(msg);
		} catch (IOException e) {
		}
		return val;
    }
}
