/*
 * A predicate that is true when a transaction's segments contain no invalid fields. Problems are
 * reported to an Appendable, which defaults to a writer over this class's log4j logger. evaluate0
 * takes the Segment.Validator that SegmentValidator.validator supplies, points it at this
 * instance's writer, lets the transaction visit its segments with it, and then reads the
 * validator's invalid-field count.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.utils.LoggerWriter;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.Writer;

import org.apache.log4j.Logger;

public class TransactionValidator extends Predicate {

    private static final Logger logger = Logger.getLogger(TransactionValidator.class);
    private static final Writer loggerWriter = new LoggerWriter(logger);

    private final Appendable writer;

    public TransactionValidator() {
        this(loggerWriter);
    }

    public TransactionValidator(final Appendable writer) {
        this.writer = writer;
    }

    @Override
    protected boolean evaluate0(Transaction txn) {
        final Segment.Validator validator = SegmentValidator.validator.get();
        try {
            validator.writer = writer;
            txn.visitSegments(validator);
            return validator.invalidFieldCount == 0;
        }
        finally {
            // Resets the validator's writer and count even if visiting throws. The next evaluation
            // then starts from zero and no longer writes to this instance's writer.
            validator.writer = null;
            validator.invalidFieldCount = 0;
        }
    }
}
