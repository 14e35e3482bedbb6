package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A message segment kept in the message entity history: the table it is stored in and its
 * position there. Segments order by table, then position.
 */
public class MEHSegment implements Comparable<MEHSegment> {
    public static final MEHSegment[] EMPTY_ARRAY = new MEHSegment[0];
    public static final MEHSegment[][] EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT = new MEHSegment[0][];

    public final SegmentType type;
    public final MEHTable table;
    public final int index;
    public boolean requiresResolve;
    /** The field holding the entity key the segment is kept under, or null. */
    public Field mehKeyField;

    public MEHSegment(final SegmentType type, final MEHTable table, final int index) {
        this.type = type;
        this.table = table;
        this.index = index;
    }

    /** Whether the transaction holds a key to find this segment by. */
    public boolean hasKeyValue(final Transaction txn) {
        return mehKeyField != null && txn.hasSegment(mehKeyField.segmentType) && !mehKeyField.isMissing(txn);
    }

    /** Gives the transaction this segment, initialized, unless it has it already. */
    public void addSegment(final Transaction txn) {
        if (!txn.hasSegment(type)) txn.addSegment(type);
    }

    /** The segments, one array per table of the database, each in position order. */
    public static MEHSegment[][] groupByTable(final MEHDatabase db, final Collection<MEHSegment> segs) {
        final MEHSegment[][] rv = new MEHSegment[db.tables.length][];
        for (int t = 0; t < rv.length; t++) {
            final List<MEHSegment> list = new ArrayList<MEHSegment>();
            for (final MEHSegment s : segs) {
                if (s.table == db.tables[t]) list.add(s);
            }
            list.sort(null);
            rv[t] = list.toArray(EMPTY_ARRAY);
        }
        return rv;
    }

    @Override
    public int compareTo(final MEHSegment o) {
        final int c = Integer.compare(table.index, o.table.index);
        return c != 0 ? c : Integer.compare(index, o.index);
    }

    @Override
    public String toString() {
        return type + "@" + table + "[" + index + "]";
    }
}
