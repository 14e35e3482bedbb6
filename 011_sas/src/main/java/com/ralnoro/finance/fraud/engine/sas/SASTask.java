package com.ralnoro.finance.fraud.engine.sas;

import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;

import java.io.InputStream;

/**
 * Work for a SAS process: the request written to its buffer, then the reply read back.
 */
public abstract class SASTask {
    public abstract void write(OutputStream ostream, TransactionCodec format, MessageContent content);

    public abstract void decode(InputStream istream, MessageCodec codec);
}
