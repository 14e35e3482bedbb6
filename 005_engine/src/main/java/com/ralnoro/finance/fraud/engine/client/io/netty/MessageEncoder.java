/*
 * Turns each outbound Transaction into bytes on a Netty connection. The encoder passes the
 * transaction, and the MessageContent that picks its segments, to the TransactionCodec. The codec
 * writes through a ByteBufOutput onto the buffer that Netty then sends. ByteBufOutput adapts the
 * codec's OutputStream calls to the buffer's own methods.
 */
package com.ralnoro.finance.fraud.engine.client.io.netty;

import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes the chosen segments of each transaction, framed by the transaction codec.
 */
public class MessageEncoder extends MessageToByteEncoder<Transaction> {
    private final TransactionCodec codec;
    private final MessageContent content;

    public MessageEncoder(final TransactionCodec codec, final MessageContent content) {
        // Netty hands only Transaction messages to encode; any other object passes down the
        // pipeline unchanged.
        super(Transaction.class);
        this.codec = codec;
        this.content = content;
    }

    @Override
    protected void encode(final ChannelHandlerContext ctx, final Transaction txn, final ByteBuf out) throws Exception {
        // A new adapter for each transaction writes at the buffer's writer index, so the codec's
        // bytes follow whatever out already holds.
        codec.encode(new ByteBufOutput(out), txn, content);
    }

    /** The library's OutputStream over a Netty buffer. */
    static final class ByteBufOutput implements OutputStream {
        private final ByteBuf buf;

        ByteBufOutput(final ByteBuf buf) {
            this.buf = buf;
        }

        @Override
        public void write(final byte[] source, final int offset, final int length) {
            // Copies length bytes starting at offset, advancing the writer index and growing the
            // buffer as needed.
            buf.writeBytes(source, offset, length);
        }

        @Override
        public void writeInt(final int val) {
            buf.writeInt(val);
        }

        @Override
        public void writeUnsignedShort(final int val) {
            // writeShort writes the low 16 bits in big-endian order, so 65535 goes out as the
            // bytes 0xFF 0xFF.
            buf.writeShort(val);
        }

        /**
         * Nothing to release here, since Netty owns the buffer.
         */
        @Override
        public void close() {
        }
    }
}
