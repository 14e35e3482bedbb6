package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.HashMap;

/**
 * The field values of one segment of a transaction, by column name.
 */
public class Segment extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private transient Transaction parent;

    public Transaction getParent() {
        return parent;
    }

    public void setParent(final Transaction parent) {
        this.parent = parent;
    }
}
