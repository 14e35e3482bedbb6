package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * One step of the work done on each transaction. Actions are put together as a tree (usually in
 * Spring XML); the tree is started once, executed for every transaction, and shut down at the
 * end. An action shows its statistics to a visitor.
 */
public abstract class Action implements Shutdownable, Stat.Visitable {

    /** Does nothing. */
    public static final Action NO_OP_ACTION = new Action() {
        @Override
        public void execute(final Transaction txn) {
        }

        @Override
        public String toString() {
            return "NO_OP_ACTION";
        }
    };

    /** Called once before the first transaction. */
    public void start(final StartContext ctx) throws Exception {
    }

    public abstract void execute(Transaction txn);

    @Override
    public void shutdown() {
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
    }
}
