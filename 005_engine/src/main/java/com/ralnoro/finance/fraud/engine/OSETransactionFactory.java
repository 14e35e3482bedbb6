/*
 * Builds a new ServerTransaction for the engine and action tree given at construction, and
 * attaches a context drawn from the context factory; next just delegates to create.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

/**
 * Makes the transactions a connector receives, each with the connector's action tree and a
 * context of its own.
 */
public class OSETransactionFactory implements Factory<ServerTransaction> {
    protected final OSE ose;
    protected final Action executeAction;
    protected final Factory<TransactionContext> contextFactory;

    public OSETransactionFactory(final Factory<TransactionContext> contextFactory, final OSE ose, final Action executeAction) {
        this.contextFactory = contextFactory;
        this.ose = ose;
        this.executeAction = executeAction;
    }

    public OSETransactionFactory(final OSE ose, final Action executeAction) {
        // Defaults to a TransactionContext.Factory for the contexts.
        this(new TransactionContext.Factory(), ose, executeAction);
    }

    public ServerTransaction create() {
        final ServerTransaction rv = new ServerTransaction(ose, executeAction);
        // The context is set after construction, so the ServerTransaction constructor cannot use
        // it; each call draws one from the factory.
        rv.context = contextFactory.next();
        return rv;
    }

    @Override
    public ServerTransaction next() {
        return create();
    }
}
