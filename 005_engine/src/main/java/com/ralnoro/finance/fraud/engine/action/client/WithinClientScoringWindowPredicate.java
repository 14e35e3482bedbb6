/*
 * True while a client transaction's parked time is below a timeout held in nanoseconds.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.TimeUnit;

public class WithinClientScoringWindowPredicate extends Predicate {

    public final long timeout;

    public WithinClientScoringWindowPredicate(final long timeout, final TimeUnit timeUnit) {
        // Converted once so each evaluation compares nanoseconds directly; for example, 250
        // MILLISECONDS becomes 250000000.
        this.timeout = timeUnit.toNanos(timeout);
    }

    @Override
    protected boolean evaluate0(Transaction txn) {
        // The cast means the transaction must be a ClientTransaction. A parked time equal to the
        // timeout counts as outside the window.
        final long elapsed = ((ClientTransaction)txn).getParkedNanos();
        return elapsed < timeout;
    }
}
