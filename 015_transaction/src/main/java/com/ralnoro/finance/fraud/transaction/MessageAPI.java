/*
 * Describes one version of the transaction message layout: the segments it contains, the fields
 * inside them, and which segment types belong to each usage. The constructor appends the internal
 * YYY segment and indexes segments by SegmentType ordinal. It then gathers every segment's fields
 * into one sorted array with a parallel array of names, and fills and sorts the per-usage type
 * lists. Lookups by name binary-search that name array case-insensitively. Instances are obtained
 * through MessageApiFactory, which caches them by version.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.DynamicField;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.meta.SegmentUsage;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageAPI implements Comparable<MessageAPI> {

    public static Logger logger = LogManager.getLogger(MessageAPI.class);

    /**
     * Internal segment appended to every API.
     */
    private static Segment yyy = new Segment("99999999", SegmentType.YYY, 1, new Field[] {
        new Field(SegmentType.YYY, "yyy_seg_id_version",       FieldCodecs.get(0, "Z8.")),
        new Field(SegmentType.YYY, "yyy_variable_data_length", FieldCodecs.get(8, "L2.")),
        new Field(SegmentType.YYY, "yyy_transaction_id",       FieldCodecs.get(10, "L8.")),
        new DynamicField(SegmentType.YYY, "yyy_variable_data", 18)
    });

    /**
     * Indexed by SegmentType ordinal with SEGMENT_TYPE_COUNT slots; slots for types this API lacks
     * stay null, so getSegment callers must allow for null.
     */
    protected final Segment[] segments;
    /**
     * Sorted by Field's natural order; fieldNames holds the same fields' names at the same
     * indexes, and findFieldIndex binary-searches it with String.CASE_INSENSITIVE_ORDER, so
     * lookups are correct only if that order agrees with Field's ordering.
     */
    protected final Field[] fields;
    protected final String[] fieldNames;
    protected final String versionString;
    /**
     * Indexed by SegmentUsage ordinal; the array passed in is kept, not copied, and the
     * constructor replaces its ALL and ALL_INTERNAL slots.
     */
    protected final SegmentType[][] segmentTypesByUsage;

    public static final String DEFAULT_VERSION = SystemProperty.API_VERSION.value;

    public static MessageAPI getDefault() {
        return getMessageAPI(DEFAULT_VERSION);
    }

    public static MessageAPI getMessageAPI(String version) {
        return MessageApiFactory.getDefault().getMessageAPI(version);
    }

    public MessageAPI(List<Segment> segments, String messageApiIdentifier, SegmentType[][] usageDefinitions) {
        this.versionString = messageApiIdentifier;
        this.segmentTypesByUsage = usageDefinitions;

        // Mutates the caller's list: YYY becomes its last element, and the ALL loop below scans
        // only the first size-1 entries.
        segments.add(yyy);
        // If the list holds two segments of the same type, the later one takes the slot.
        this.segments = toOrdinalOrder(segments);

        this.fields = constructFields();

        fieldNames = new String[fields.length];
        for (int i=0;i<fields.length;i++) {
            fieldNames[i] = fields[i].name;
        }
        // One slot fewer than the list so YYY is left out; e.g. three caller segments plus YYY
        // give a list of 4 and an ALL array of 3.
        SegmentType[] all = new SegmentType[segments.size()-1];
        {
            int j = 0;
            for (int i = 0; i < all.length; i++) {
                SegmentType type = segments.get(i).type;
                if (type==SegmentType.YYY) continue;
                all[j++] = segments.get(i).type;
            }
        }
        segmentTypesByUsage[SegmentUsage.ALL.ordinal()] = all;

        SegmentType[] all_internal = new SegmentType[segments.size()];

        for (int i = 0; i < all_internal.length; i++) {
            all_internal[i] = segments.get(i).type;
        }
        segmentTypesByUsage[SegmentUsage.ALL_INTERNAL.ordinal()] = all_internal;

        // Orders types by their segment's sortOrder and breaks ties by enum name; every type in a
        // usage list must have a segment in this API, or the lookup yields null and reading
        // sortOrder throws NullPointerException.
        Comparator<SegmentType> cmp = new Comparator<SegmentType>() {
            @Override public int compare(SegmentType t1, SegmentType t2) {
                Segment s1 = MessageAPI.this.segments[t1.ordinal()];
                Segment s2 = MessageAPI.this.segments[t2.ordinal()];
                int x = Utils.compare(s1.sortOrder, s2.sortOrder);
                if (x==0) {
                    x = t1.name().compareTo(t2.name());
                }
                assert x!=0;
                return x;
            }
        };
        // Sorts each usage array in place, including the ones the caller supplied.
        for (SegmentType[] segs : segmentTypesByUsage) {
            Arrays.sort(segs, cmp);
        }

    }

    private Field[] constructFields() {
        ArrayList<Field> list = new ArrayList<Field>(1000);
        // Collects every field of every present segment, in ordinal order; no Transaction is
        // passed since only the field definitions are gathered.
        Segment.Visitor segmentVisitor = new Segment.Visitor() {
            final Field.Visitor fieldVisitor = new Field.Visitor() {
                @Override
                public void visitField(Field field, Transaction txn) {
                    list.add(field);
                }
            };
            @Override
            public void visitSegment(Segment segment, Transaction txn) {
                segment.visitFields(fieldVisitor, null);
            }
        };
        visitSegments(segmentVisitor, null);

        Field[] rv = list.toArray(new Field[list.size()]);
        // This sort is what makes the binary search in findFieldIndex valid.
        Arrays.sort(rv);
        return rv;
    }

    public void visitSegments(Segment.Visitor visitor, Transaction txn) {
        for (Segment s : segments) if (s!=null) visitor.visitSegment(s, txn);
    }

    public void visitFields(Field.Visitor visitor, Transaction txn) {
        for (Segment s : segments) if (s!=null)s.visitFields(visitor, txn);
    }

    private static Segment[] toOrdinalOrder(List<Segment> segments) {
        // Null only for a null or empty list; the constructor always passes at least YYY.
        if (segments==null || segments.isEmpty()) return null;
        Segment[] rv = new Segment[SegmentType.SEGMENT_TYPE_COUNT];
        for (Segment s : segments) {
            rv[s.type.ordinal()] = s;
        }
        return rv;
    }

    public Segment getSegment(SegmentType segType) {
        // Returns null for a type this API has no segment for.
        return segments[segType.ordinal()];
    }

    public int getSegmentCount() {
        // Returns the table size SEGMENT_TYPE_COUNT, which counts empty slots as well.
        return segments.length;
    }

    public String getVersionString() { return versionString; }

    protected String[] getFieldNames() { return fieldNames; }
    protected Field[] getFields() { return fields; }
    public Field[] getFields(String[] fields) {
        int len = fields.length;
        // Returns the shared empty array rather than a new one.
        if (len==0) return Field.EMPTY_FIELD_ARRAY;
        Field[] rv = new Field[len];
        for (int i=0;i<len;i++) {
            // Throws NoSuchFieldException at the first unknown name, so no partial array is
            // returned.
            rv[i] = getField(fields[i]);
        }
        return rv;
    }
    public Field getField(String fieldName) {
        int idx = findFieldIndex(fieldName);
        if (idx>=0) return getFields()[idx];
        throw new NoSuchFieldException(fieldName, getVersionString() + ": no such field: \"" + fieldName + "\"");
    }

    @CheckForNull
    public Field findField(String fieldName) {
        int idx = findFieldIndex(fieldName);
        return idx >= 0 ? getFields()[idx] : null;
    }

    private int findFieldIndex(String fieldName) {
        // Negative when absent, per Arrays.binarySearch; matching ignores case, so "ABC" finds a
        // field named "abc".
        return Arrays.binarySearch(getFieldNames(), fieldName, String.CASE_INSENSITIVE_ORDER);
    }

    public boolean hasField(String fieldName) {
        return findFieldIndex(fieldName) >= 0;
    }

    public SegmentType[] getMessageSegments(SegmentUsage segmentUsage) {
        return this.segmentTypesByUsage[segmentUsage.ordinal()];
    }

    @Override
    public String toString() { return versionString;  }

    /**
     * Sorts API's  with newer API's greater than older API's.
     */
    @Override
    public int compareTo(MessageAPI o) {
        return RELEASE_DATE_COMPARATOR.compare(this, o);
    }

    /**
     * Compares version strings lexically; for zero-padded forms such as those
     * MessageApiFactory.normalize produces, "02.10.00" sorts after "02.09.05", matching numeric
     * order.
     */
    public static final Comparator<? super MessageAPI> RELEASE_DATE_COMPARATOR = new Comparator<MessageAPI>() {
        @Override
        public int compare(MessageAPI o1, MessageAPI o2) {
            return o1.versionString.compareTo(o2.versionString);
        }
    };

    public Field[] parseFieldList(String list) {
        list = list.trim();
        if (list.isEmpty()) return Field.EMPTY_FIELD_ARRAY;
        // Splits on a comma with optional surrounding whitespace or on a run of whitespace, so "a,
        // b c" yields a, b and c; the trim above stops a leading separator from producing an empty
        // first name.
        Field[] rv = getFields(list.split("(\\s*,\\s*|\\s+)"));
        // Sorted, so the result follows Field order rather than the order the names were listed
        // in.
        Arrays.sort(rv);
        return rv;
    }

}
