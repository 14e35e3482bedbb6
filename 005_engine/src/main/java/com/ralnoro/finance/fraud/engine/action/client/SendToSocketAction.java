package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;

/**
 * Sends each transaction to an engine's socket connector and waits for the reply, which the
 * transaction holds when this returns; the wait is its parked time.
 */
public class SendToSocketAction extends Action {
    private final OSESocketClientConfig config;
    private OSESocketClient client;

    @ConstructorProperties("config")
    public SendToSocketAction(final OSESocketClientConfig config) {
        this.config = config;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        client = new OSESocketClient(config);
        client.setMessageApiEncoding(ctx.getMessageApiEncoding());
        client.start();
    }

    @Override
    public void execute(final Transaction txn) {
        client.send((ParkableTransaction) txn);
    }

    @Override
    public void shutdown() {
        if (client != null) client.shutdown();
        super.shutdown();
    }
}
