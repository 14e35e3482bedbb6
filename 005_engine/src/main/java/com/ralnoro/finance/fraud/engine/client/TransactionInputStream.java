package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The transactions of decks, one deck after another, as client transactions. A deck is the
 * transactions back to back, as the message library writes them; its message API, encoding and
 * length prefix are found from its first transaction.
 */
public class TransactionInputStream implements Closeable {
    /** How the decks are read, found from the first deck. */
    public final MessageCodec codec;
    private final URL[] urls;
    private final byte[] bytes;
    private final int bufferSize;
    private int current;
    private InputStream in;

    /** The decks, the first of them read into memory already. */
    public TransactionInputStream(final URL[] urls, final byte[] bytes) throws IOException {
        this(urls, bytes, 0);
    }

    public TransactionInputStream(final URL[] urls, final int bufferSize) throws IOException {
        this(urls, null, bufferSize);
    }

    public TransactionInputStream(final URL url, final int bufferSize) throws IOException {
        this(new URL[] {url}, null, bufferSize);
    }

    private TransactionInputStream(final URL[] urls, final byte[] bytes, final int bufferSize) throws IOException {
        this.urls = urls;
        this.bytes = bytes;
        this.bufferSize = bufferSize;
        in = open(0);
        try {
            codec = MessageCodec.sniff(in);
        } catch (final IOException e) {
            try {
                in.close();
            } catch (final IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    private InputStream open(final int deck) throws IOException {
        if (deck == 0 && bytes != null) return new ByteArrayInputStream(bytes);
        return new BufferedInputStream(urls[deck].openStream(), Math.max(bufferSize, 64));
    }

    /** The deck being read. */
    public synchronized URL getCurrentURL() {
        return urls[Math.min(current, urls.length - 1)];
    }

    /** The next transaction; EOFException after the last of the last deck. */
    public Transaction next() throws IOException {
        return next(1);
    }

    /** Skips span - 1 transactions and returns the one after them. */
    public synchronized Transaction next(final int span) throws IOException {
        for (int i = 1; i < span; i++) read();
        return read();
    }

    /** Skips transactions. */
    public synchronized void skipTransactions(final long count) throws IOException {
        for (long i = 0; i < count; i++) read();
    }

    private Transaction read() throws IOException {
        while (current < urls.length) {
            final ClientTransaction txn = new ClientTransaction(codec.apie);
            if (codec.decode(in, txn)) return txn;
            in.close();
            if (++current < urls.length) in = open(current);
        }
        throw new EOFException();
    }

    @Override
    public synchronized void close() throws IOException {
        in.close();
    }
}
