/*
 * Combines three actions into try/catch/finally behaviour for each transaction. start checks that
 * none of the three is null, then starts the base action and the try, catch and finally actions in
 * that order. shutdown stops the three children before the base, and accept forwards a statistics
 * visitor to the base and then to each child. Catch and finally default to a no-op action, so only
 * the try action has to be supplied.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Executes {@link #tryAction} and executes {@link #catchAction} if Throwable t is caught and then executes {@link #finallyAction}.
 */
public class TryAction extends Action {

    protected final Action tryAction;
    /**
     * With the default no-op, a failure in the try action is swallowed and nothing else runs
     * except finally.
     */
    protected Action catchAction = Action.NO_OP_ACTION;
    protected Action finallyAction = Action.NO_OP_ACTION;

    @ConstructorProperties({"try"})
    public TryAction(final Action action) {
        this.tryAction = action;
    }

    public void setCatch(final Action action) {
        this.catchAction = action;
    }

    public void setFinally(final Action action) {
        this.finallyAction = action;
    }

    private void validate() {
        // The setters accept null, so a null child is detected only here, when the action starts.
        Configurations.ensureNotNull("try", this.tryAction);
        Configurations.ensureNotNull("catch", this.catchAction);
        Configurations.ensureNotNull("finally", this.finallyAction);
    }

    @Override
    public void start(StartContext ctx) throws Exception {
        // Validation runs before any child starts, so a null child makes start fail without
        // starting any of the others.
        validate();
        super.start(ctx);
        tryAction.start(ctx);
        catchAction.start(ctx);
        finallyAction.start(ctx);
    }

    @Override
    public void shutdown() {
        Services.shutdown(this.tryAction);
        Services.shutdown(this.catchAction);
        Services.shutdown(this.finallyAction);
        super.shutdown();
    }

    @Override
    public void execute(Transaction txn) {
        try {
            tryAction.execute(txn);
        }
        catch (final Throwable t) {
            this.catchAction.execute(txn);
        }
        finally {
            // Runs whether the try action succeeded, failed, or the catch action threw.
            this.finallyAction.execute(txn);
        }
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        super.accept(visitor);
        tryAction.accept(visitor);
        catchAction.accept(visitor);
        finallyAction.accept(visitor);
    }
}
