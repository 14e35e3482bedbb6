/*
 * Concatenates the user variable segments of a transaction into one payload value. The constructor
 * takes the payload column out of the columns no field matched. set walks every segment type and
 * appends the whole bytes of each present segment named V followed by two digits. It then binds
 * the result as bytes or Base64 text, following the database type's storage.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.TreeSet;

/**
 * The user variable segments of a message API older than 04.02, which has no segment per
 * variable group: every user variable segment the transaction holds, whole and in order, in one
 * payload column.
 */
public class Pre42PayloadParameter extends SqlParam {
    /**
     * Kept so set can look up each segment's layout and find its length.
     */
    private final MessageAPIEncoding apie;
    private final SQLByteStorage storage;

    /**
     * takePayloadColumn removes the matching column from the set, so later columns cannot claim
     * it, and throws ConfigurationException if none matches.
     */
    public Pre42PayloadParameter(final TreeSet<ColumnInfo> columns, final MessageAPIEncoding apie, final DatabaseType dbType) {
        super(PayloadParameter.takePayloadColumn(columns, dbType));
        this.apie = apie;
        this.storage = dbType.defaultStorage;
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Segment types are visited in declaration order, so that is the order of the concatenated
        // bytes.
        for (final SegmentType t : SegmentType.values()) {
            final byte[] seg = txn.getSegment(t);
            // Skips segments the transaction does not hold and every type whose name is not "V"
            // plus two digits.
            if (seg == null || !t.name().matches("V\\d\\d")) continue;
            final Segment segment = apie.api.getSegment(t);
            // Copies from offset 0 up to the segment's computed length, so the fixed part is kept
            // too.
            bytes.write(seg, 0, segment.getLength(seg, txn.getEncoding(), txn.context));
        }
        // The inherited appliesTo is always true here because there is no field, so this check is
        // what binds NULL when no user variable segment is present.
        if (bytes.size() == 0) {
            ps.setNull(index, columnInfo.dataType);
        } else {
            PayloadParameter.bind(ps, index, bytes.toByteArray(), storage);
        }
    }
}
