package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.OSESocketClient;
import com.ralnoro.finance.fraud.engine.client.OSESocketClientConfig;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends each transaction to an engine's socket connector and waits for the reply, which the
 * transaction holds when this returns; the wait is its parked time. The socket speaks the
 * encoding of the transaction it sends (one client an encoding), so a transaction converted
 * before the send reads its reply.
 */
public class SendToSocketAction extends Action {
    private final OSESocketClientConfig config;
    private final Map<MessageApiEncoding, OSESocketClient> clients = new ConcurrentHashMap<MessageApiEncoding, OSESocketClient>();

    @ConstructorProperties("config")
    public SendToSocketAction(final OSESocketClientConfig config) {
        this.config = config;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        clients.put(ctx.getMessageApiEncoding(), start(ctx.getMessageApiEncoding()));
    }

    private OSESocketClient start(final MessageApiEncoding apie) throws Exception {
        final OSESocketClient client = new OSESocketClient(config);
        client.setMessageApiEncoding(apie);
        client.start();
        return client;
    }

    @Override
    public void execute(final Transaction txn) {
        clients.computeIfAbsent(txn.getMessageApiEncoding(), apie -> {
            try {
                return start(apie);
            } catch (final Exception x) {
                throw new IllegalStateException(x);
            }
        }).send((ParkableTransaction) txn);
    }

    @Override
    public void shutdown() {
        for (final OSESocketClient client : clients.values()) client.shutdown();
        super.shutdown();
    }
}
