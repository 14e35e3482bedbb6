/*
 * Checks each field of every segment in a transaction against its own validity rule and logs one
 * error line per invalid field, without changing the transaction. start takes the encoding from
 * the start context and caches the field list of each segment type. execute then walks the
 * segments and checks the cached fields. One TransactionContext, shared by all checks, holds the
 * absolute double bounds that the two setters write.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.action.client.Action;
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

public class Validate extends Action {

    private static final Logger logger = Logger.getLogger(Validate.class);

    private final Visitor segmentVisitor = new Visitor();
    private MessageApiEncoding apie;

    /**
     * Goes straight into the shared TransactionContext, so it can be set before or after start.
     */
    public void setSmallestValidPositiveValue(double d) {
        this.segmentVisitor.context.minimumValidAbsoluteDoubleValue = d;
    }

    /**
     * Upper absolute bound, stored like the lower one in the shared context.
     */
    public void setLargestValidPositiveValue(double d) {
        this.segmentVisitor.context.maximumValidAbsoluteDoubleValue = d;
    }

    @Override
    public void start(StartContext ctx) {
        // The encoding comes from the start context, not from a setter, so the cached field lists
        // match the API the action runs with.
        apie = ctx.getMessageApiEncoding();
        segmentVisitor.start(apie);
    }

    @Override
    public void execute(Transaction txn) {
        txn.visitSegments(this.segmentVisitor);
    }

    private static final class Visitor implements Segment.Visitor {

        /**
         * Indexed by SegmentType ordinal. Entries stay null for YYY and for types the API lacks,
         * so visitSegment relies on each visited type having an entry.
         */
        private final Field[][] fieldsBySegment = new Field[SegmentType.SEGMENT_TYPE_COUNT][];
        private final TransactionContext context = new TransactionContext();

        Visitor() {}

        @SuppressWarnings("synthetic-access")
        void start(MessageApiEncoding apie) {
            // One list is reused for all segments; toArray copies it, so clearing it for the next
            // segment leaves earlier arrays intact.
            ArrayList<Field> list = new ArrayList<>(1000);
            for (SegmentType type : SegmentType.values()) {
                if (type != SegmentType.YYY) {
                    Segment seg = apie.api.getSegment(type);
                    if (seg != null) {
                        list.clear();
                        for (Field field : seg.getFields()) {
                            list.add(field);
                        }
                        // Segments with no fields share Field.EMPTY_FIELD_ARRAY instead of a new
                        // empty array.
                        this.fieldsBySegment[type.ordinal()] = list.isEmpty() ? Field.EMPTY_FIELD_ARRAY : list.toArray(new Field[list.size()]);
                    }
                }
            }
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void visitSegment(Segment segment, Transaction txn) {
            SegmentType type = segment.type;
            txn.getSegment(type);
            for (Field field : this.fieldsBySegment[type.ordinal()]) {
                // Field rules read the shared context, so the configured bounds apply to every
                // field check.
                if (!field.isValid(txn, context)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(field);
                    sb.append(" (").append(field.informat);
                    sb.append(") has invalid value ");
                    // Character fields show their decoded text in quotes, and other fields show
                    // their double value. Either way the hex of the whole segment follows, giving
                    // lines like "<field> (<codec>) has invalid value 'x' <hex>".
                    if (field.informat instanceof CharacterFieldCodec) {
                        sb.append("'");
                        field.decodeWide(txn, sb);
                        sb.append("'");
                    } else {
                        sb.append(field.getDouble(txn));
                    }
                    sb.append(" ");
                    field.informat.decodeHex(sb, txn.getSegment(type));
                    logger.error(sb);
                }
            }
        }
    }
}
