/*
 * Makes named threads: newThread numbers each one from a shared atomic counter, builds it as a
 * LoggingThread in the chosen group so uncaught failures are logged, and sets its daemon flag
 * before returning it.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named "name-1", "name-2", ... in one group.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final ThreadGroup group;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(final String name, final boolean daemon) {
        // The group is the one of the thread that builds the factory, not of later callers of
        // newThread.
        this(name, daemon, Thread.currentThread().getThreadGroup());
    }

    public NamedThreadFactory(final String name, final boolean daemon, final ThreadGroup group) {
        this.name = name;
        this.daemon = daemon;
        this.group = group;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // incrementAndGet starts from zero, so the first thread is name-1; the atomic counter
        // keeps names unique across concurrent callers.
        final Thread t = new LoggingThread(group, r, name + "-" + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
