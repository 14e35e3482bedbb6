/*
 * Makes threads for an executor, each named with the shared prefix and a counter, with the daemon
 * flag fixed at construction.
 */
package com.ralnoro.finance.fraud.analysis.system;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2" ..., as daemons or not.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(final String name, final boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // incrementAndGet makes the first thread "name-1", and the atomic counter keeps numbers
        // distinct when threads are made concurrently.
        final Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
