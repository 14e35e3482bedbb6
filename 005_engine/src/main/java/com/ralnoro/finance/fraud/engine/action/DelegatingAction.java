/*
 * Wraps another action and passes start, execute, shutdown and the statistics visit through to it,
 * so a subclass can override one step and keep the others. On start and visit the wrapper's own
 * step runs before the delegate's. On shutdown the delegate goes first, so teardown runs in
 * reverse.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * An action that hands all its work to another.
 */
public class DelegatingAction extends Action {

    protected final Action delegate;

    public DelegatingAction(final Action delegate) {
        this.delegate = delegate;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        delegate.start(ctx);
    }

    @Override
    public void execute(final Transaction txn) {
        delegate.execute(txn);
    }

    @Override
    public void shutdown() {
        Services.shutdown(delegate);
        super.shutdown();
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        super.accept(visitor);
        delegate.accept(visitor);
    }
}
