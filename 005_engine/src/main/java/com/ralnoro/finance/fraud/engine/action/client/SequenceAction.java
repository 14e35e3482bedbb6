/*
 * Runs a fixed list of actions in order for start, execute, shutdown and the statistics visit.
 * With an empty list, each call does nothing beyond the base class.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Executes its actions one after another; an action that throws ends the sequence.
 */
public class SequenceAction extends Action {
    private final Action[] actions;

    @ConstructorProperties("actions")
    public SequenceAction(final Action... actions) {
        this.actions = actions;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        // If one action's start throws, the actions after it are not started, although shutdown
        // still walks all of them.
        for (final Action a : actions) a.start(ctx);
    }

    @Override
    public void execute(final Transaction txn) {
        // Each action sees the transaction as the earlier ones left it. An exception from one
        // skips the rest and reaches the caller.
        for (final Action a : actions) a.execute(txn);
    }

    @Override
    public void shutdown() {
        for (final Action a : actions) Services.shutdown(a);
        super.shutdown();
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        super.accept(visitor);
        for (final Action a : actions) a.accept(visitor);
    }
}
