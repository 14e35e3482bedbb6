/*
 * Assigns sequential ten-byte counter values to a target field. The counter is incremented under
 * the instance lock and then written into each transaction.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.transaction.Transaction;

/**
 * Generates and assigns a transaction ID.
 */
public class TransactionIdAssigner extends FieldAction {

    /** This assigner's counter, so that two assigners number their transactions alike. */
    private final byte[] bytes = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

    public TransactionIdAssigner(final String targetField) {
        super(targetField);
    }

    @Override
    public void execute(Transaction txn) {
        set(txn);
    }

    protected synchronized void set(final Transaction txn) {
        assert targetField.length == 10;
        // Works like an odometer: a byte at 0x39 resets to 0x30 and carries into the byte on its
        // left, so trailing 0x39 0x39 becomes 0x30 0x30 and the byte before them is raised by one.
        for (int i = 9; i >= 0; i--) {
            final byte b = bytes[i];
            if (b == 0x39) {
                bytes[i] = 0x30;
                continue;
            }
            bytes[i] = (byte) (b + 1);
            break;
        }
        // The write happens while the lock is still held, so no other thread's increment can run
        // between this increment and this write.
        targetField.setByteArray(txn, bytes, 0);
    }
}
