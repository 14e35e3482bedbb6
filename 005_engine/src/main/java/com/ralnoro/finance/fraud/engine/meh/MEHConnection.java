package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;

import org.apache.log4j.Logger;

/**
 * One connection to the history's store, held by a transaction from fetch to store.
 */
public abstract class MEHConnection {
    protected final Logger logger = Logger.getLogger(getClass());
    protected MEH meh;
    /** Set once the connection is shut down; its history then discards it. */
    private volatile boolean shut;

    protected MEHConnection() {
    }

    protected MEHConnection(final MEH meh) {
        this.meh = meh;
    }

    public MEH getMEH() {
        return meh;
    }

    /** Reads the transaction's history segments into it. */
    protected void fetch(final ServerTransaction txn) {
        fetchFromStore(txn);
    }

    /** Writes the transaction's history segments back. */
    protected void store(final ServerTransaction txn) {
        updateStore(txn);
    }

    protected void fetchFromStore(final ServerTransaction txn) {
    }

    protected void updateStore(final ServerTransaction txn) {
    }

    /** Hands the connection back to its history. */
    public void release() {
        getMEH().release(this);
    }

    public void rollback() {
    }

    public void clear() {
    }

    public void shutdown() {
        shut = true;
    }

    boolean isShutdown() {
        return shut;
    }
}
