/*
 * Checks every field of each visited segment that is not bit data, and logs an error for each
 * value its informat rejects. A bad value neither stops nor fails the transaction. start builds,
 * for each segment type, the list of fields to check from the message API encoding's segment
 * definitions. execute then lets the transaction drive the nested Visitor over its segments. The
 * configured smallest and largest valid absolute values are put into the transaction context while
 * each segment is checked, and the context's own values are restored afterwards.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Validates field values by passing values to {@link Informat#isValid}.
 */
public class Validate extends Action {

    private static final Logger logger = Logger.getLogger(Validate.class);

    private final Visitor segmentVisitor = new Visitor();
    private MessageApiEncoding apie;

    /**
     * These setters write straight into the visitor, and visitSegment reads the values on every
     * segment, so values set after start still take effect.
     */
    public void setSmallestValidPositiveValue(final double d) {
        segmentVisitor.minimumValidAbsoluteDoubleValue = d;
    }

    public void setLargestValidPositiveValue(final double d) {
        segmentVisitor.maximumValidAbsoluteDoubleValue = d;
    }

    @Override
    public void start(final StartContext ctx) {
        apie = ctx.getMessageApiEncoding();
        segmentVisitor.start(apie);
    }

    @Override
    public void execute(Transaction txn) {
        txn.visitSegments(segmentVisitor);
    }

    private static final class Visitor implements Segment.Visitor {

        /**
         * Indexed by SegmentType ordinal. Entries stay null for YYY and for types the encoding has
         * no segment for, so visitSegment expects only segments whose type got an entry here.
         */
        private final Field[][] fieldsBySegment = new Field[SegmentType.SEGMENT_TYPE_COUNT][];
        double minimumValidAbsoluteDoubleValue = TransactionContext.defaultMinimumValidAbsoluteDoubleValue;
        double maximumValidAbsoluteDoubleValue = TransactionContext.defaultMaximumValidAbsoluteDoubleValue;

        Visitor() {
        }

        void start(final MessageApiEncoding apie) {
            // One list is reused for every type: it is cleared for each segment and turned into a
            // new array, so each entry gets an array of its own.
            final ArrayList<Field> list = new ArrayList<Field>(1000);
            for (SegmentType type : SegmentType.values()) {
                if (type == SegmentType.YYY) {
                    continue;
                }
                final Segment seg = apie.api.getSegment(type);
                if (seg == null) {
                    continue;
                }
                list.clear();
                for (Field field : seg.getFields()) {
                    // Fields whose format is for bit data are left out of validation.
                    if (field.format.forBitData) {
                        continue;
                    }
                    list.add(field);
                }
                // The shared empty array is used when no field qualifies, so the loop in
                // visitSegment does nothing for that segment.
                fieldsBySegment[type.ordinal()] = list.isEmpty() ? Field.EMPTY_FIELD_ARRAY : list.toArray(new Field[list.size()]);
            }
        }

        @Override
        public void visitSegment(final Segment segment, final Transaction txn) {
            final SegmentType type = segment.type;
            final byte[] buf = txn.getSegment(type);
            final TransactionContext tctx = txn.context;
            // Saves the context's bounds so the finally block can restore them whether or not a
            // check throws. The context carrying the overridden bounds is what isValid and
            // decodeDouble receive.
            final double minSav = tctx.minimumValidAbsoluteDoubleValue;
            final double maxSav = tctx.maximumValidAbsoluteDoubleValue;
            try {
                tctx.minimumValidAbsoluteDoubleValue = minimumValidAbsoluteDoubleValue;
                tctx.maximumValidAbsoluteDoubleValue = maximumValidAbsoluteDoubleValue;
                for (final Field field : fieldsBySegment[type.ordinal()]) {
                    // Each invalid field produces one error line and no exception, so every
                    // invalid field in the segment is reported.
                    if (!field.informat.isValid(buf, txn.messageApiEncoding.encoding, tctx)) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(field);
                        sb.append(" (").append(field.informat);
                        sb.append(") has invalid value ");
                        // Character fields are shown quoted through decodeWide. Other fields are
                        // shown as the double their informat decodes. In both cases the raw bytes
                        // follow in hex.
                        if (field.informat instanceof CharacterFieldCodec) {
                            sb.append("'");
                            field.decodeWide(txn, sb);
                            sb.append("'");
                        }
                        else {
                            sb.append(field.informat.decodeDouble(buf, txn.messageApiEncoding.encoding, tctx));
                        }
                        sb.append(" ");
                        field.informat.decodeHex(sb, buf);
                        logger.error(sb);
                    }
                }
            }
            finally {
                tctx.minimumValidAbsoluteDoubleValue = minSav;
                tctx.maximumValidAbsoluteDoubleValue = maxSav;
            }
        }
    }
}
