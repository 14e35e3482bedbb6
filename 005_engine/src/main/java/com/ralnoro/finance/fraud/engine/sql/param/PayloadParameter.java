package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The variable data of a user variable segment (what follows its fixed fields), in the table's
 * payload column: the first column whose name matches the database type's pattern. Kept as bytes
 * or as Base64 text, as the database type keeps bytes.
 */
public class PayloadParameter extends SqlParam {
    private final SegmentType type;
    private final Segment segment;
    private final SQLByteStorage storage;

    /**
     * @param columns the columns no field matched; the payload column is taken out of them
     */
    public PayloadParameter(final TreeSet<ColumnInfo> columns, final MessageAPIEncoding apie, final SegmentType type, final DatabaseType dbType) {
        super(takePayloadColumn(columns, dbType));
        this.type = type;
        this.segment = apie.api.getSegment(type);
        this.storage = dbType.defaultStorage;
    }

    static ColumnInfo takePayloadColumn(final TreeSet<ColumnInfo> columns, final DatabaseType dbType) {
        for (final Iterator<ColumnInfo> itr = columns.iterator(); itr.hasNext();) {
            final ColumnInfo col = itr.next();
            if (col.columnName.matches(dbType.columnNamePattern)) {
                itr.remove();
                return col;
            }
        }
        throw new ConfigurationException("no column matches " + dbType.columnNamePattern + " among " + columns);
    }

    @Override
    public SegmentType getSegmentType() {
        return type;
    }

    @Override
    public boolean appliesTo(final Transaction txn) {
        return txn.hasSegment(type);
    }

    @Override
    protected void set(final PreparedStatement ps, final int index, final Transaction txn) throws SQLException {
        final byte[] seg = txn.getSegment(type);
        final int end = segment.getLength(seg, txn.getEncoding(), txn.context);
        bind(ps, index, Arrays.copyOfRange(seg, segment.staticLength, end), storage);
    }

    static void bind(final PreparedStatement ps, final int index, final byte[] bytes, final SQLByteStorage storage) throws SQLException {
        if (storage == SQLByteStorage.BYTE_ARRAY) {
            ps.setBytes(index, bytes);
        } else {
            ps.setString(index, Base64.getEncoder().encodeToString(bytes));
        }
    }
}
