/*
 * Gates the consumers of a LinkedBlockingQueue and carries its waiting transactions across a
 * restart. take and timed poll first wait on a lock-guarded condition until enableTake(true)
 * signals; other ways of taking are not gated. shutdown drains the queue and encodes every element
 * that is, or wraps, a Transaction into the disk file. restoreInMemFromDisk decodes them back,
 * wraps each in a FutureTask, queues it and deletes the file; it needs the disk's transaction
 * factory set first.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.util.FutureTasks;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.util.Factory;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * The work queue of an engine thread pool. Taking from it can be switched off, while the
 * database the work needs is away; transactions still waiting when the queue shuts down are
 * written to a disk file, and read back into the queue when the engine starts again.
 */
public class HybridQueue<E> extends LinkedBlockingQueue<E> implements Shutdownable, Stat.Visitable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(HybridQueue.class);

    private final ReentrantLock takeLock = new ReentrantLock();
    private final Condition takeEnabled = takeLock.newCondition();
    /**
     * Volatile so the lock-free check in awaitTakeAllowed sees changes; writes happen under
     * takeLock, so a waiter cannot miss the signal.
     */
    private volatile boolean takeAllowed = true;
    private transient ServerContext ctx;
    public final Disk disk;

    public HybridQueue(final String file) {
        this.disk = new Disk(new File(file));
    }

    /** The transactions kept on disk between runs. */
    public static class Disk {
        public final File file;
        public Factory<ServerTransaction> transactionFactory;

        Disk(final File file) {
            this.file = file;
        }

        public void setTransactionFactory(final Factory<ServerTransaction> factory) {
            this.transactionFactory = factory;
        }

        /**
         * A 4-byte length prefix comes before each naked-segment record; restore and shutdown both
         * build the codec here, so the file is read with the framing it was written in.
         */
        private TransactionCodec codec() {
            return new PrependLengthTransactionCodec(LengthCodec.PREPEND4, SegmentCodec.NAKED);
        }
    }

    public void start(final ServerContext ctx) {
        this.ctx = ctx;
    }

    public void enableTake(final boolean enabled) {
        takeLock.lock();
        try {
            takeAllowed = enabled;
            // Only enabling wakes waiters; a consumer already blocked inside super.take is not
            // stopped by disabling.
            if (enabled) takeEnabled.signalAll();
        } finally {
            takeLock.unlock();
        }
    }

    private void awaitTakeAllowed() throws InterruptedException {
        // Lock-free fast path while taking is allowed; under the lock the flag is checked again in
        // a loop, so an enable between the two checks, or a spurious wakeup, is handled.
        if (takeAllowed) return;
        takeLock.lockInterruptibly();
        try {
            while (!takeAllowed) takeEnabled.await();
        } finally {
            takeLock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        awaitTakeAllowed();
        return super.take();
    }

    @Override
    public E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        awaitTakeAllowed();
        return super.poll(timeout, unit);
    }

    /** Queues the transactions left on disk by the last run, then empties the file. */
    @SuppressWarnings("unchecked")
    public void restoreInMemFromDisk() {
        // Without a file there is nothing to restore; without a factory no transaction can be
        // built, and the file is kept for a later call.
        if (!disk.file.isFile() || disk.transactionFactory == null) return;
        int n = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(disk.file))) {
            final TransactionCodec codec = disk.codec();
            // Reads until the buffered stream reports no bytes left or decode returns false; the
            // file is deleted afterwards in either case.
            while (in.available() > 0) {
                final ServerTransaction txn = disk.transactionFactory.next();
                if (!codec.decode(txn, in)) break;
                // The clock starts at restore time, not at the transaction's first arrival.
                txn.setStartTime();
                put((E)new FutureTask<Void>(txn, null));
                n++;
            }
        } catch (IOException | InterruptedException e) {
            logger.error("reading " + disk.file + " failed", e);
        }
        logger.info(n + " transactions restored from " + disk.file);
        if (!disk.file.delete()) logger.warn(disk.file + " could not be deleted");
    }

    /** Writes the transactions still waiting to the disk file. */
    @Override
    public void shutdown() {
        final List<E> left = new ArrayList<E>();
        // drainTo empties the queue into a local list; with nothing waiting, the file is not
        // touched.
        drainTo(left);
        if (left.isEmpty()) return;
        // FileOutputStream truncates, so the file holds only this shutdown's transactions.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(disk.file))) {
            final TransactionCodec codec = disk.codec();
            // Adapts the DataOutputStream to the codec's output type; writeShort writes the low 16
            // bits.
            final com.ralnoro.finance.fraud.transaction.util.OutputStream o = new com.ralnoro.finance.fraud.transaction.util.OutputStream() {
                public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
                public void writeInt(int v) throws IOException { out.writeInt(v); }
                public void writeUnsignedShort(int v) throws IOException { out.writeShort(v); }
                public void close() throws IOException { out.close(); }
            };
            for (final E e : left) {
                // Queued elements may be FutureTasks, so the task inside is found first; elements
                // that do not resolve to a Transaction are skipped.
                final Object task = e instanceof FutureTask ? FutureTasks.findRealTask((FutureTask<?>)e) : e;
                if (task instanceof Transaction) codec.encode(o, (Transaction)task, MessageContent.ALL_INTERNAL);
            }
            logger.info(left.size() + " waiting transactions written to " + disk.file);
        } catch (IOException e) {
            logger.error("writing " + disk.file + " failed; " + left.size() + " transactions lost", e);
        }
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        visitor.visit(new CountStat("Walk.Waiting", "The transactions waiting for an engine thread.", size()));
    }
}
