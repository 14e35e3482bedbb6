/*
 * Checks, for each transaction, that the segments required by the target field's value are
 * present. The constructor turns a map from field values to segment lists into two parallel arrays
 * sorted by CharSequenceComparator. execute decodes the trimmed field value and finds it by binary
 * search. It throws InvalidTransactionException for the first missing required segment, or for a
 * value that is not in the map unless unknown values are set to be ignored.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.utils.CharSequenceComparator;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Validate the presence of segments based on field values */
public class ValidateSegmentPresence extends FieldAction {

    /**
     * keys and values are parallel arrays: values[i] holds the segments parsed for keys[i], and
     * keys is kept in CharSequenceComparator order so execute can binary-search it.
     */
    private final String[] keys;
    private final SegmentType[][] values;
    private boolean ignoreUnknownFieldValues;

    @ConstructorProperties({"field", "map"})
    public ValidateSegmentPresence(final String field, final Map<String, String> map) {
        super(field);
        // Sorting with the same comparator that execute passes to Arrays.binarySearch is what
        // makes that search valid.
        final TreeMap<String, SegmentType[]> sorted = new TreeMap<String, SegmentType[]>(CharSequenceComparator.comparator);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sorted.put(entry.getKey().intern(), SegmentType.parseSegmentList(entry.getValue()));
        }
        final int cnt = map.size();
        keys = new String[cnt];
        values = new SegmentType[cnt][];
        int i = 0;
        for (Map.Entry<String, SegmentType[]> entry : sorted.entrySet()) {
            keys[i] = entry.getKey();
            values[i++] = entry.getValue();
        }
    }

    public void setIgnoreUnknownFieldValues(final boolean ignore) {
        this.ignoreUnknownFieldValues = ignore;
    }

    @Override
    public void execute(Transaction txn) {
        final StringBuilder sb = txn.context.getStringBuilder();
        targetField.decodeTrim(txn, sb);
        // Searches with the StringBuilder directly, so no String is built for each lookup. A
        // negative index means the value is not a key.
        final int index = Arrays.binarySearch(keys, sb, CharSequenceComparator.comparator);
        if (index >= 0) {
            // Segments are checked in the order they were listed, so the exception names the first
            // missing one.
            for (SegmentType seg : values[index]) {
                if (txn.hasSegment(seg)) {
                    continue;
                }
                throw new InvalidTransactionException(
                        targetField.name + "=" + sb + " requires absent segment " + seg,
                        SmhReasonCode.MISSING_SEGMENT, seg.name()
                );
            }
        }
        else if (!this.ignoreUnknownFieldValues) {
            throw new InvalidTransactionException(
                    targetField.name + "=" + sb + " is invalid",
                    SmhReasonCode.BAD_FIELD_VALUE, sb.toString()
            );
        }
    }
}
