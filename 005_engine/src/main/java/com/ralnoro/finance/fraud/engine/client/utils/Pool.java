package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * At most capacity objects, made by {@link #create()} as they are first needed and handed out
 * again after {@link #recycle}. {@link #next()} waits while all of them are in use.
 */
public abstract class Pool<T> implements Factory<T>, Shutdownable {
    private final Semaphore available;
    private final ConcurrentLinkedQueue<T> idle = new ConcurrentLinkedQueue<T>();
    private final int initialSize;
    private volatile boolean shutdown;

    /**
     * @param concurrencyLevel how many threads are expected to take from the pool at once
     */
    protected Pool(final int capacity, final boolean fairLock, final int concurrencyLevel, final int initialSize) {
        this.available = new Semaphore(capacity, fairLock);
        this.initialSize = Math.min(initialSize, capacity);
    }

    protected Pool(final int capacity, final int initialSize) {
        this(capacity, false, 1, initialSize);
    }

    protected abstract T create();

    /** Makes the initial objects. */
    public void start() {
        for (int i = 0; i < initialSize; i++) idle.offer(create());
    }

    @Override
    public T next() {
        if (shutdown) throw new IllegalStateException("pool is shut down");
        available.acquireUninterruptibly();
        final T rv = idle.poll();
        if (rv != null) return rv;
        try {
            return create();
        } catch (RuntimeException | Error e) {
            available.release();
            throw e;
        }
    }

    /** Gives back an object for reuse. */
    public void recycle(final T t) {
        if (shutdown) {
            shutdown(t);
        } else {
            idle.offer(t);
        }
        available.release();
    }

    /** Gives back an object that must not be used again. */
    public void discard(final T t) {
        shutdown(t);
        available.release();
    }

    private static void shutdown(final Object t) {
        if (t instanceof Shutdownable) Services.shutdown((Shutdownable)t);
    }

    @Override
    public void shutdown() {
        shutdown = true;
        for (T t; (t = idle.poll()) != null;) shutdown(t);
    }
}
