/*
 * Sums the numeric component values of a transaction into a target field and skips components that
 * report no value. start passes the start context on to each component in array order. assignValue
 * then asks each component for hasValue and doubleValue on the same transaction.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;

/**
 * Assigns the sum of all component values that have a value; assigns nothing if none has one.
 */
public class SumValue implements AssignableValue {

    private final ComponentValue[] values;                //-< array of component values for summation

    @ConstructorProperties({"values"})
    public SumValue(ComponentValue... values) {
        this.values = values;
    }

    @Override
    public void start(final StartContext ctx) {
        for (ComponentValue value : values) {
            value.start(ctx);
        }
    }

    @Override
    public boolean assignValue(final Transaction txn, final Field target) {
        int i = 0;
        final int end = values.length;
        // The outer loop only searches for the first component that has a value. Once one is
        // found, the inner loop consumes the rest of the array and the method returns. For
        // example, components reporting absent, 2.5, absent and 4 set 6.5.
        while (i < end) {
            final ComponentValue firstValue = values[i++];
            if (!firstValue.hasValue(txn)) {
                continue;
            }
            double sum = firstValue.doubleValue(txn);
            while (i < end) {
                final ComponentValue nextValue = values[i++];
                if (!nextValue.hasValue(txn)) {
                    continue;
                }
                sum += nextValue.doubleValue(txn);
            }
            target.setDouble(txn, sum);
            return true;
        }
        // Reached only when no component has a value, or when the array is empty; the target field
        // is left unchanged.
        return false;
    }

    public static interface ComponentValue extends AssignableValue {
        double doubleValue(Transaction txn);

        boolean hasValue(Transaction txn);
    }
}
