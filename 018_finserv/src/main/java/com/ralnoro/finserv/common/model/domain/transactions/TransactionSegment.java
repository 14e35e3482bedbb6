package com.ralnoro.finserv.common.model.domain.transactions;

/**
 * A row of a transaction table: the fixed segments' fields.
 */
public class TransactionSegment extends Segment {
    private static final long serialVersionUID = 1L;
}
