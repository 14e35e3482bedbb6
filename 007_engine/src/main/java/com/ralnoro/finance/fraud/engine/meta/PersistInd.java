package com.ralnoro.finance.fraud.engine.meta;

/**
 * What the models ask the history to do with a segment, by its persist indicator field: "1" (or
 * "U") to store it, "D" to delete it, anything else to leave the stored one as it is.
 */
public enum PersistInd {
    NONE(Op.NONE), UPDATE(Op.UPDATE), DELETE(Op.DELETE);

    public enum Op {
        NONE, UPDATE, DELETE
    }

    public final Op op;

    PersistInd(final Op op) {
        this.op = op;
    }

    /** The indicator of a field's character. */
    public static PersistInd of(final char c) {
        switch (c) {
        case '1':
        case 'U':
            return UPDATE;
        case 'D':
            return DELETE;
        default:
            return NONE;
        }
    }
}
