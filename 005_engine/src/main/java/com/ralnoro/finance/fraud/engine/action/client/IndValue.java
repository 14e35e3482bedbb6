/*
 * Assigns an indicator field the text "1" or "0". A constant always has a value, so assignValue
 * always writes and returns true, and start has nothing to do.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * The values of an indicator field: "1" and "0".
 */
public enum IndValue implements AssignableValue {
    TRUE("1"), FALSE("0");

    public final String text;

    IndValue(final String text) {
        this.text = text;
    }

    @Override
    public void start(final StartContext ctx) {
    }

    @Override
    public boolean assignValue(final Transaction txn, final Field field) {
        field.setString(txn, text);
        return true;
    }
}
