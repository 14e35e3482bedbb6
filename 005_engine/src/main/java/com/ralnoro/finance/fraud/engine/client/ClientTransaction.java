package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.utils.ParkableTransaction;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;

/**
 * A transaction sent by a client and waited for until the engine replies.
 */
public class ClientTransaction extends ParkableTransaction {

    public ClientTransaction(final MessageApiEncoding apie) {
        super(apie);
    }
}
