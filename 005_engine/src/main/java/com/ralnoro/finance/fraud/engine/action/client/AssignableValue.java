package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * A value computed for a transaction and stored into a field.
 */
public interface AssignableValue {

    void start(StartContext ctx);

    /**
     * @return false when there was no value to assign, leaving the field as it was
     */
    boolean assignValue(Transaction txn, Field field);

    /** An AssignableValue that needs no start. */
    abstract class Abstract implements AssignableValue {
        @Override
        public void start(final StartContext ctx) {
        }
    }
}
