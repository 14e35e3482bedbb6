package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.locks.LockSupport;

/**
 * A transaction whose sender parks until the reply has been decoded into it.
 */
public class ParkableTransaction extends Transaction {

    private volatile Thread parkedThread;
    private volatile boolean replied;
    private long parkedNanos;

    public ParkableTransaction(final MessageApiEncoding apie) {
        super(apie);
    }

    /**
     * Parks the calling thread until {@link #unpark()} or the timeout.
     * @return true when the reply came in time
     */
    public boolean park(final long timeoutNanos) {
        final long start = System.nanoTime();
        final long deadline = start + timeoutNanos;
        parkedThread = Thread.currentThread();
        try {
            while (!replied) {
                final long left = deadline - System.nanoTime();
                if (left <= 0 || Thread.currentThread().isInterrupted()) break;
                LockSupport.parkNanos(this, left);
            }
            return replied;
        } finally {
            parkedThread = null;
            parkedNanos = System.nanoTime() - start;
            replied = false;
        }
    }

    /** Wakes the parked sender: its reply is in. */
    public void unpark() {
        replied = true;
        final Thread t = parkedThread;
        if (t != null) LockSupport.unpark(t);
    }

    /** How long the sender waited for the reply last time. */
    public long getParkedNanos() {
        return parkedNanos;
    }
}
