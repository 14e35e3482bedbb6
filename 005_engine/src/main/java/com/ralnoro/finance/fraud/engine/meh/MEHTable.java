package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A table of the message entity history: V tables keep user variable segments, Z tables the
 * models' own segments. A row holds one segment of one entity, by multi-org, entity key and
 * segment number (the UVR id, "00" for the first), with the segment's version (the build of a V
 * segment, the content id of a Z one), its bytes after its fixed fields, and when it was written.
 * Each entity has up to segmentLimit segments in the table.
 */
public class MEHTable {

    public enum Type {
        V("V_BUILD_NUM"), Z("Z_CONTENT_ID_VERSION");

        public final boolean supportsInsert = true;
        public final boolean supportsDatabaseRowLocks = true;
        final String versionColumn;

        Type(final String versionColumn) {
            this.versionColumn = versionColumn;
        }
    }

    /** Calls back with each table. */
    public abstract static class Visitor<T> {
        public abstract T visitTable(MEHTable table) throws SQLException;
    }

    /** The table's name, as stats and logs show it. */
    public final String name;
    /** The table's name in the database, without its schema. */
    public final String table;
    public final Type type;
    public final int segmentLimit;
    /** Position in the database's tables. */
    public int index;
    public SQLByteStorage storage;
    public String insertSQL, updateSQL, deleteSQL, tableStatsSQL;
    private boolean compressed;
    private String qualifiedName, keyColumns, keyWhere, columns;

    public MEHTable(final String name, final Type type, final int segmentLimit) {
        this.name = name;
        this.table = name;
        this.type = type;
        this.segmentLimit = segmentLimit;
    }

    void init(final MEHDatabase db) {
        storage = db.storage;
        compressed = db.compressEnabled;
        qualifiedName = db.schema + "." + table;
        final String p = type.name() + "_";
        keyColumns = p + "MULTI_ORG_ID, " + p + "UVR_KEY, " + p + "UVR_ID";
        keyWhere = p + "MULTI_ORG_ID = ? AND " + p + "UVR_KEY = ? AND " + p + "UVR_ID = ?";
        final StringBuilder data = new StringBuilder(type.versionColumn);
        final StringBuilder set = new StringBuilder(type.versionColumn + " = ?");
        for (int c = 0; c < storage.columnCount; c++) {
            final String col = String.format("%sUVR_DATA_%02d", p, c);
            data.append(", ").append(col);
            set.append(", ").append(col).append(" = ?");
        }
        columns = keyColumns + ", " + data;
        final String marks = "?" + ", ?".repeat(3 + storage.columnCount);
        insertSQL = "INSERT INTO " + qualifiedName + " (" + columns + ", " + p + "LAST_UPDT_TS) VALUES (" + marks + ", ?)";
        updateSQL = "UPDATE " + qualifiedName + " SET " + set + ", " + p + "LAST_UPDT_TS = ? WHERE " + keyWhere;
        deleteSQL = "DELETE FROM " + qualifiedName + " WHERE " + keyWhere;
        tableStatsSQL = "SELECT COUNT(*) FROM " + qualifiedName;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /** The query of the rows of rowCnt segments, each given by its key parameters. */
    public String getSelectSQL(final int rowCnt) {
        final StringBuilder sb = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(qualifiedName).append(" WHERE ");
        for (int i = 0; i < rowCnt; i++) sb.append(i == 0 ? "(" : " OR (").append(keyWhere).append(')');
        return sb.toString();
    }

    /** Binds a segment's key, as keyWhere and insertSQL take it; returns the next index. */
    public static int setKeyParameters(final PreparedStatement ps, final int index, final int multiOrgId, final String key,
                                       final int segmentIndex) throws SQLException {
        ps.setInt(index, multiOrgId);
        ps.setString(index + 1, key);
        ps.setString(index + 2, String.format("%02d", segmentIndex));
        return index + 3;
    }

    /** Binds version, bytes and time, as updateSQL and insertSQL take them; returns the next index. */
    public int setValueParameters(final PreparedStatement ps, final int index, final String version, final byte[] payload,
                                  final Timestamp ts) throws SQLException {
        if (version == null || version.isEmpty()) ps.setNull(index, Types.VARCHAR); else ps.setString(index, version);
        final int i = storage.setParameters(ps, index + 1, payload, compressed);
        ps.setTimestamp(i, ts);
        return i + 1;
    }

    /**
     * Loads the rows of a select into the segments whose map entry is 0 or more, marking each
     * loaded one as existing (-3); returns how many were loaded.
     */
    public int fetch(final ServerTransaction txn, final MEHSegment[] segs, final int[] map, final ResultSet rs) throws SQLException {
        int rv = 0;
        while (rs.next()) {
            final String key = rs.getString(2).trim();
            final int segmentIndex = Integer.parseInt(rs.getString(3).trim());
            for (final MEHSegment seg : segs) {
                if (seg.index == segmentIndex && map[seg.index] >= 0 && key.equals(seg.getKeyFieldValue(txn))) {
                    seg.load(txn, rs.getString(4), storage.fetch(rs, 5));
                    map[seg.index] = -3;
                    rv++;
                }
            }
        }
        return rv;
    }

    @Override
    public String toString() {
        return name;
    }
}
