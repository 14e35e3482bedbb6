package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.Map;

/**
 * Receivers of the variable segments (V##, I##, O##) read for transactions, by the transaction's
 * key. The default ones put the segment's values into that transaction's row.
 */
public final class ConsumerSegment {

    /**
     * Only holds the nested types; it is not meant to be instantiated.
     */
    private ConsumerSegment() {
    }

    public interface XXConsumer {
        void consume(TransactionUniqueKey key, Map<String, ?> segment);
    }

    public interface VXXConsumer extends XXConsumer {
    }

    public interface IXXConsumer extends XXConsumer {
    }

    public interface OXXConsumer extends XXConsumer {
    }

    private static class RowConsumer implements XXConsumer {
        /**
         * Shared with the caller: consume writes into these row maps, not into copies.
         */
        private final Map<TransactionUniqueKey, Map<String, ?>> rows;

        RowConsumer(Map<TransactionUniqueKey, Map<String, ?>> rows) {
            this.rows = rows;
        }

        /** A key with no row is ignored. */
        @Override
        @SuppressWarnings("unchecked")
        public void consume(TransactionUniqueKey key, Map<String, ?> segment) {
            // The cast lets putAll add values to a row declared as Map<String, ?>; it assumes each
            // row accepts any value.
            Map<String, Object> row = (Map<String, Object>) rows.get(key);
            if (row != null) {
                // Columns already in the row are overwritten by the segment's values of the same
                // name.
                row.putAll(segment);
            }
        }
    }

    public static class DefaultVXXConsumer extends RowConsumer implements VXXConsumer {
        public DefaultVXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> rows, TransactionModel model) {
            super(rows);
        }
    }

    public static class DefaultIXXConsumer extends RowConsumer implements IXXConsumer {
        public DefaultIXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> rows, TransactionModel model) {
            super(rows);
        }
    }

    public static class DefaultOXXConsumer extends RowConsumer implements OXXConsumer {
        public DefaultOXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> rows, TransactionModel model) {
            super(rows);
        }
    }
}
