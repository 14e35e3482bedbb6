/*
 * Ties the shared message decoding to one ClientSocketChannel: each decoded reply is passed to
 * that channel, which wakes the request it answers, and when the connection goes inactive the
 * channel's waiting requests are released.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;

import io.netty.channel.ChannelHandlerContext;

/**
 * Hands each reply decoded on a client connection to the channel that waits for it.
 */
public class ClientMessageDecoder extends MessageDecoder {
    public final ClientSocketChannel channel;

    public ClientMessageDecoder(final ClientSocketChannel channel, final MessageCodec codec) {
        super(codec);
        this.channel = channel;
    }

    @Override
    protected void received(final ChannelHandlerContext ctx, final Transaction reply) {
        channel.replyReceived(reply);
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // Releasing the waiters first means no sender stays parked for its whole submit timeout
        // after the connection has gone.
        channel.failPending();
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        ClientSocketChannel.logger.error(channel + " failed", cause);
        // Closing the connection makes Netty fire channelInactive, which then fails the pending
        // requests.
        ctx.close();
    }
}
