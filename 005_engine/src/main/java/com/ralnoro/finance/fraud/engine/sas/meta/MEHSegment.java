package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * A message segment kept in the message entity history: the table it is stored in, its position
 * there, the field holding the entity key it is kept under, and the size of what follows its
 * fixed fields (its payload). Segments order by table, then position.
 */
public class MEHSegment implements Comparable<MEHSegment> {
    private static final Logger logger = Logger.getLogger(MEHSegment.class);
    public static final MEHSegment[] EMPTY_ARRAY = new MEHSegment[0];
    public static final MEHSegment[][] EMPTY_ARRAY_OF_ARRAY_OF_MEH_SEGMENT = new MEHSegment[0][];

    public final SegmentType type;
    public final MEHTable table;
    public final int index;
    public boolean requiresResolve;
    /** The field holding the entity key the segment is kept under, or null. */
    public Field mehKeyField;
    /** The length of the segment's fixed fields. */
    public final int headerLength;
    /** The payload length a new segment gets. */
    public final int payloadLength;
    public final Field lookupKeyField, persistIndField, variableDataLengthField;
    /** The version stored with the segment: a V segment's build number, a Z segment's content id. */
    public final Field versionField;
    /** The length of a Z segment's content, null for V segments. */
    @CheckForNull
    public final Field contentLengthField;
    /** The field holding the payload's length. */
    public final Field getLengthField;

    public MEHSegment(final MessageAPI api, final SegmentType type, final MEHTable table, final int index, final Field mehKeyField,
                      final int payloadLength) {
        this.type = type;
        this.table = table;
        this.index = index;
        this.mehKeyField = mehKeyField;
        this.payloadLength = payloadLength;
        final Segment segment = api.getSegment(type);
        final String p = type.name().toLowerCase() + "_";
        headerLength = segment.staticLength;
        lookupKeyField = api.getField(p + "lookup_key");
        persistIndField = api.getField(p + "persist_ind");
        variableDataLengthField = segment.variableDataLength;
        final boolean v = table.type == MEHTable.Type.V;
        versionField = api.getField(p + (v ? "build_num" : "content_id_version"));
        contentLengthField = v ? null : api.getField(p + "content_length");
        getLengthField = v ? variableDataLengthField : contentLengthField;
    }

    /** Whether the transaction holds a key to find this segment by. */
    public boolean hasKeyValue(final Transaction txn) {
        return mehKeyField != null && txn.hasSegment(mehKeyField.segmentType) && !mehKeyField.isMissing(txn);
    }

    /** The entity key, without trailing blanks. */
    public String getKeyFieldValue(final Transaction txn) {
        final StringBuilder sb = new StringBuilder();
        mehKeyField.decodeTrim(txn, sb);
        return sb.toString();
    }

    public PersistInd getPersistInd(final Transaction txn) {
        if (!txn.hasSegment(type)) return PersistInd.NONE;
        final StringBuilder sb = new StringBuilder();
        persistIndField.decodeTrim(txn, sb);
        return PersistInd.of(sb.length() == 0 ? ' ' : sb.charAt(0));
    }

    /** Whether the models asked to store or delete the segment. */
    public boolean persistRequired(final Transaction txn) {
        return getPersistInd(txn).op != PersistInd.Op.NONE;
    }

    /**
     * Gives the transaction this segment, unless it has it already: its fixed fields initialized,
     * its key, and a blank payload of the declared length.
     */
    public void addSegment(final Transaction txn) {
        if (txn.hasSegment(type)) return;
        final byte[] bytes = new byte[headerLength + payloadLength];
        txn.addSegment(type, bytes, true);
        Arrays.fill(bytes, headerLength, bytes.length, txn.getEncoding().space);
        variableDataLengthField.setLong(txn, payloadLength);
        if (contentLengthField != null) contentLengthField.setLong(txn, payloadLength);
        initStubSegment(txn);
    }

    public void addSegmentIfAbsent(final Transaction txn) {
        addSegment(txn);
    }

    /** Marks the segment as the one of its key, as stored before the models write it. */
    public void initStubSegment(final Transaction txn) {
        if (hasKeyValue(txn)) lookupKeyField.setString(txn, getKeyFieldValue(txn));
    }

    /** The bytes after the fixed fields, as long as the length field says. */
    public byte[] getPayload(final Transaction txn) {
        final byte[] seg = txn.getSegment(type);
        final int len = Math.min((int) getLengthField.getLong(txn), seg.length - headerLength);
        return Arrays.copyOfRange(seg, headerLength, headerLength + len);
    }

    private String version(final Transaction txn) {
        final StringBuilder sb = new StringBuilder();
        versionField.decodeTrim(txn, sb);
        return sb.toString().trim();
    }

    /**
     * Puts a stored version and payload into the transaction's segment. A Z segment grows to hold
     * the payload; a V segment keeps its size and the payload is cut to it.
     */
    public void load(final ServerTransaction txn, @CheckForNull final String version, @CheckForNull final byte[] payload) {
        addSegment(txn);
        if (version != null) versionField.setString(txn, version.trim());
        if (payload == null) return;
        byte[] seg = txn.getSegment(type);
        int len = payload.length;
        if (seg.length - headerLength < len) {
            if (table.type == MEHTable.Type.Z) {
                seg = Arrays.copyOf(seg, headerLength + len);
                txn.addSegment(type, seg);
                variableDataLengthField.setLong(txn, len);
            } else {
                logger.warn(type + " content length (" + len + ") exceeds limit (" + (seg.length - headerLength) + "). The data is likely not compatible.");
                len = seg.length - headerLength;
            }
        }
        System.arraycopy(payload, 0, seg, headerLength, len);
        getLengthField.setLong(txn, len);
    }

    /** Binds the segment's key where a statement's WHERE takes it; returns the next index. */
    public int setWhereParameters(final PreparedStatement ps, final int index, final ServerTransaction txn) throws SQLException {
        return MEHTable.setKeyParameters(ps, index, txn.getTenantMultiOrg().id, getKeyFieldValue(txn), this.index);
    }

    /** Binds the parameters of the table's insert. */
    public void setParameters(final PreparedStatement ps, final Timestamp ts, final ServerTransaction txn) throws SQLException {
        table.setValueParameters(ps, setWhereParameters(ps, 1, txn), version(txn), getPayload(txn), ts);
    }

    /** Binds the parameters of the table's update. */
    public void store(final PreparedStatement ps, final ServerTransaction txn, final Timestamp ts) throws SQLException {
        setWhereParameters(ps, table.setValueParameters(ps, 1, version(txn), getPayload(txn), ts), txn);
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
