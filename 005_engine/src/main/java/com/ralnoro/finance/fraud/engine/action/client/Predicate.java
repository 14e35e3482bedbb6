/*
 * Base for tests of a transaction. Subclasses supply evaluate0, and evaluate passes each result
 * through the stats counter before returning it. Run as an action, the result picks the true or
 * the false branch to execute. Start, shutdown and the statistics visit go to both branches
 * whatever the test gives, so a branch is started even if it never runs.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.PredicateStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * A test of a transaction. Executed as an action, it runs its true or its false action,
 * whichever the test gives; both do nothing unless set. It counts its results.
 */
public abstract class Predicate extends Action {

    private Action trueAction = Action.NO_OP_ACTION;
    private Action falseAction = Action.NO_OP_ACTION;
    /**
     * The stat is named after the runtime subclass, so every instance of one subclass shares a
     * name, for example Predicate.FieldPredicate.
     */
    private final PredicateStats stats = new PredicateStats("Predicate." + getClass().getSimpleName(),
            "Times " + getClass().getSimpleName() + " was true and false.");

    public void setTrue(final Action action) {
        this.trueAction = action;
    }

    public void setFalse(final Action action) {
        this.falseAction = action;
    }

    public boolean evaluate(final Transaction txn) {
        // count receives the result and its return is the answer, so each evaluation is counted
        // once, whether it comes through execute or a direct call.
        return stats.count(evaluate0(txn));
    }

    protected abstract boolean evaluate0(Transaction txn);

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        trueAction.start(ctx);
        falseAction.start(ctx);
    }

    @Override
    public void execute(final Transaction txn) {
        (evaluate(txn) ? trueAction : falseAction).execute(txn);
    }

    @Override
    public void shutdown() {
        Services.shutdown(trueAction);
        Services.shutdown(falseAction);
        super.shutdown();
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        super.accept(visitor);
        visitor.visit(stats);
        trueAction.accept(visitor);
        falseAction.accept(visitor);
    }
}
