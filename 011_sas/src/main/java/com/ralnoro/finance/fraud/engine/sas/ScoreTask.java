/*
 * Scores one transaction through SAS. The request is written by encoding the transaction into the
 * SAS output stream, and the reply is then decoded back into that same transaction object. An
 * IOException from either step, or a decode that reports failure, becomes a
 * TransactionExecutionException.
 */
package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a transaction to SAS and reads the scored transaction back into it.
 */
public class ScoreTask extends SASTask {
    /**
     * Used only to name the SAS in the incomplete-reply message.
     */
    private final SharedMemorySAS sas;
    /**
     * The source of the request and also the target of the reply, so decoding fills this same
     * object.
     */
    private final ServerTransaction txn;

    public ScoreTask(final SharedMemorySAS sas, final ServerTransaction txn) {
        this.sas = sas;
        this.txn = txn;
    }

    @Override
    public void write(final OutputStream ostream, final TransactionCodec format, final MessageContent content) {
        try {
            format.encode(ostream, txn, content);
        } catch (IOException e) {
            throw new TransactionExecutionException(e);
        }
    }

    @Override
    public void decode(final InputStream istream, final MessageCodec codec) {
        try {
            // A false result means the reply did not fully decode. It is reported with both the
            // SAS and the transaction in the message.
            if (!codec.decode(istream, txn)) {
                throw new TransactionExecutionException(sas + ": incomplete reply for " + txn);
            }
        } catch (IOException e) {
            throw new TransactionExecutionException(e);
        }
    }
}
