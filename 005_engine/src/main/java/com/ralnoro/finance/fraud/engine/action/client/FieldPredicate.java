package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * True when any byte of a range of a bit data field is set, such as a region of rule flags.
 */
public class FieldPredicate extends Predicate {

    private final String fieldName;
    private final int offset;
    private final int length;
    private Field field;

    /**
     * @param offset the start of the range within the field
     */
    public FieldPredicate(final String fieldName, final int offset, final int length) {
        this.fieldName = fieldName;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        field = ctx.getMessageApiEncoding().api.getField(fieldName);
    }

    @Override
    protected boolean evaluate0(final Transaction txn) {
        final byte[] seg = txn.getSegment(field.segmentType);
        if (seg == null) return false;
        for (int i = field.offset + offset, e = i + length; i < e; i++) {
            if (seg[i] != 0) return true;
        }
        return false;
    }
}
