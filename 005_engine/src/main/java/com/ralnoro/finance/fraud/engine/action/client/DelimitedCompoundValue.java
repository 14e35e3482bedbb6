package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * A value made of component values written one after another with a delimiter.
 */
public final class DelimitedCompoundValue {

    /** One component: its text, at most lengthLimit characters. */
    public interface ComponentValue extends AssignableValue {
        void appendTrim(Transaction txn, StringBuilder sb);

        int lengthLimit();

        boolean hasValue(Transaction txn);
    }

    private DelimitedCompoundValue() {}
}
