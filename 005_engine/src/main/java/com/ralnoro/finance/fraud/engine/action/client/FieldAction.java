/*
 * Base for actions that work on one named field. The name is kept at construction and turned into
 * a Field, through the start context's message API encoding, when start runs.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * An action on one field, found by name when the action starts.
 */
public abstract class FieldAction extends Action {

    private final String fieldName;
    /**
     * Null until start has run, so subclasses can use it only in execute after start.
     */
    protected Field targetField;

    protected FieldAction(final String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void start(final StartContext ctx) throws Exception {
        super.start(ctx);
        targetField = ctx.getMessageApiEncoding().api.getField(fieldName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + fieldName + ")";
    }
}
