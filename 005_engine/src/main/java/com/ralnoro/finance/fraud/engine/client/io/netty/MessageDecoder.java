package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Decodes the bytes received into whole transactions with the channel's message codec and hands
 * each to {@link #received}. A transaction whose bytes have not all arrived is kept until they
 * have.
 */
public abstract class MessageDecoder extends ByteToMessageDecoder {
    protected final MessageCodec codec;
    private Transaction pending;

    protected MessageDecoder(final MessageCodec codec) {
        this.codec = codec;
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) throws Exception {
        try (ByteBufInputStream stream = new ByteBufInputStream(in)) {
            while (in.isReadable()) {
                if (pending == null) pending = newTransaction();
                if (!codec.decode(stream, pending)) break;
                final Transaction txn = pending;
                pending = null;
                received(ctx, txn);
            }
        }
    }

    /** The transaction the next message is decoded into. */
    protected Transaction newTransaction() {
        return new Transaction(codec.apie);
    }

    protected abstract void received(ChannelHandlerContext ctx, Transaction txn) throws Exception;
}
