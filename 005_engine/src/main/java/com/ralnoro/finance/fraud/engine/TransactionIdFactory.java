package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Numbers transactions. The numbers go up from the start time in microseconds, so they do not
 * repeat after a restart.
 */
public class TransactionIdFactory {
    private final AtomicLong next = new AtomicLong();

    public void start(final StartContext ctx) {
        next.compareAndSet(0, System.currentTimeMillis() * 1000);
    }

    /** Gives the transaction the next number, adding the field's segment if it is missing. */
    public long assignTransactionId(final ServerTransaction txn, final Field field) {
        final long id = next.incrementAndGet();
        txn.addSegmentIfMissing(field.segmentType);
        field.setLong(txn, id);
        return id;
    }
}
