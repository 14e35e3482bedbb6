/*
 * Wraps one JDBC connection of an SqlDatabase and keeps its prepared statements for reuse, keyed
 * by SQL text. getPreparedStatement lends a statement by moving it from the idle cache into the
 * in-use map. release clears it and puts it back, and the cache closes the least recently used
 * statement once the database's limit is passed. Inserts are built from the params field, so wide
 * or narrow must fill it before insertSql reads it. Each insert raises locksOrChangesPending when
 * autocommit is off, and commit or rollback lowers it.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A pooled connection of a {@link SqlDatabase}, with its prepared statements kept for reuse.
 */
public class SqlConnection {
    private static final Logger logger = Logger.getLogger(SqlConnection.class);

    public final SqlDatabase database;
    public final Connection connection;
    /** Whether a transaction is open that must be committed or rolled back. */
    public boolean locksOrChangesPending;
    /** The parameters of the insert being built, in column order. */
    public SqlParam[] params = SqlParam.EMPTY_ARRAY;
    /**
     * Idle statements in access order (the constructor's third argument), so the eldest entry is
     * the one least recently borrowed or returned.
     */
    private final LinkedHashMap<String, PreparedStatement> idle;
    /**
     * Statements on loan, with their SQL, so release knows which key to return each one under.
     */
    private final Map<PreparedStatement, String> inUse = new HashMap<PreparedStatement, String>();

    public SqlConnection(final SqlDatabase database, final Connection connection) {
        this.database = database;
        this.connection = connection;
        this.idle = new LinkedHashMap<String, PreparedStatement>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, PreparedStatement> e) {
                // Runs after each put. With a limit of 2, a third idle statement evicts and closes
                // the least recently used one.
                if (size() <= database.preparedStatementCacheLimit) return false;
                close(e.getValue());
                return true;
            }
        };
    }

    /** A statement for the SQL, reused when the connection prepared it before. */
    public PreparedStatement getPreparedStatement(final String sql) throws SQLException {
        // Removing the statement keeps two callers from sharing it; borrowing the same SQL twice
        // prepares a second statement.
        PreparedStatement ps = idle.remove(sql);
        if (ps == null) ps = connection.prepareStatement(sql);
        inUse.put(ps, sql);
        return ps;
    }

    /** Gives a statement back for reuse. */
    public void release(final PreparedStatement ps) {
        final String sql = inUse.remove(ps);
        // Statements not on loan, or on a connection that is closed or whose state cannot be read,
        // are closed rather than kept.
        if (sql == null || isClosed()) {
            close(ps);
        } else {
            try {
                // Clears bound values and any batch so the next borrower starts empty; if clearing
                // fails, the statement is closed instead.
                ps.clearParameters();
                ps.clearBatch();
                final PreparedStatement old = idle.put(sql, ps);
                // When the same SQL was borrowed twice, the second return displaces the first
                // statement, which is closed here.
                if (old != null && old != ps) close(old);
            } catch (SQLException e) {
                close(ps);
            }
        }
    }

    private static void close(final Statement s) {
        try {
            s.close();
        } catch (SQLException e) {
            // Failures are only logged, so cleanup never throws.
            logger.debug("closing a statement failed", e);
        }
    }

    /** The columns of a table, named as SCHEMA.TABLE or TABLE. */
    public ArrayList<ColumnInfo> getColumnInfo(final String table) throws SQLException {
        // Splits at the first dot: "a.b" gives schema "a" and table "b". With no dot, indexOf
        // gives -1, so the whole text is the table and the schema is null.
        final int dot = table.indexOf('.');
        final String schema = dot < 0 ? null : table.substring(0, dot);
        final String name = table.substring(dot + 1);
        ArrayList<ColumnInfo> rv = columns(schema, name);
        // Metadata matches names as stored, and many databases keep unquoted names in upper case,
        // so an empty result is retried as "A" and "B".
        if (rv.isEmpty()) rv = columns(schema == null ? null : schema.toUpperCase(), name.toUpperCase());
        return rv;
    }

    private ArrayList<ColumnInfo> columns(final String schema, final String table) throws SQLException {
        final ArrayList<ColumnInfo> rv = new ArrayList<ColumnInfo>();
        // A null catalog and null column pattern match any catalog and every column. The table
        // name is a pattern, where _ and % act as wildcards.
        try (ResultSet rs = connection.getMetaData().getColumns(null, schema, table, null)) {
            while (rs.next()) rv.add(new ColumnInfo(rs));
        }
        return rv;
    }

    /** Takes the parameters of all segments, in order, as the insert's parameters. */
    public void wide(final SqlParam[][] paramsBySegmentType) {
        final List<SqlParam> list = new ArrayList<SqlParam>();
        // Flattens the groups in order, so params[i] later binds as parameter i+1.
        for (final SqlParam[] group : paramsBySegmentType) for (final SqlParam p : group) list.add(p);
        params = list.toArray(SqlParam.EMPTY_ARRAY);
    }

    /** Takes the parameters of the segments the transaction holds as the insert's parameters. */
    void narrow(final Transaction txn, final SqlParam[][] paramsBySegmentType) {
        final List<SqlParam> list = new ArrayList<SqlParam>();
        for (final SqlParam[] group : paramsBySegmentType) {
            // The first parameter of a group decides for the whole group whether the transaction
            // holds that segment; empty groups are skipped.
            if (group.length > 0 && group[0].appliesTo(txn)) for (final SqlParam p : group) list.add(p);
        }
        params = list.toArray(SqlParam.EMPTY_ARRAY);
    }

    /**
     * With params A and B this gives "INSERT INTO t (A, B) VALUES (?, ?)", or the values
     * themselves in place of ? when literal is set.
     */
    private String insertSql(final String table, final boolean literal, final Transaction txn) {
        final StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
        for (final SqlParam p : params) {
            if (cols.length() > 0) {
                cols.append(", ");
                vals.append(", ");
            }
            cols.append(p.columnName);
            if (literal) appendLiteral(vals, p, txn); else vals.append('?');
        }
        return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
    }

    /** The field's text as an SQL string literal, or NULL. */
    private static void appendLiteral(final StringBuilder sb, final SqlParam p, final Transaction txn) {
        // A parameter with no field, one that does not apply to the transaction, or a missing
        // value is written as NULL.
        if (p.field == null || !p.appliesTo(txn) || p.field.isMissing(txn)) {
            sb.append("NULL");
            return;
        }
        final StringBuilder v = new StringBuilder();
        p.field.decodeTrim(txn, v);
        // Doubles single quotes so the text stays one literal: it's becomes 'it''s'.
        sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
    }

    /** The insert statement of the current parameters. */
    public PreparedStatement getInsertStatement(final String table) throws SQLException {
        // The SQL text is the cache key, so inserts with the same columns in the same order reuse
        // one statement.
        return getPreparedStatement(insertSql(table, false, null));
    }

    public void setParameters(final PreparedStatement ps, final Transaction txn, final SqlParam[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) params[i].setParameter(ps, i + 1, txn);
    }

    private void insert(final String table, final Transaction txn) throws SQLException {
        final PreparedStatement ps = getInsertStatement(table);
        try {
            setParameters(ps, txn, params);
            // Set before executing, so a failed insert still leaves the flag raised for a
            // rollback; with autocommit on there is nothing to end.
            locksOrChangesPending = !connection.getAutoCommit();
            ps.executeUpdate();
        } finally {
            // Returns the statement even when binding or executing throws.
            release(ps);
        }
    }

    /** Inserts a row with every column, NULL where the transaction lacks the segment. */
    public void insertWide(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType) throws SQLException {
        wide(paramsBySegmentType);
        insert(table, txn);
    }

    /** Inserts a row with the columns of the segments the transaction holds. */
    public void insertNarrow(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType) throws SQLException {
        narrow(txn, paramsBySegmentType);
        insert(table, txn);
    }

    /** Inserts a row whose values are written into the statement text. */
    public void insertLiteral(final String table, final Transaction txn, final SqlParam[][] paramsBySegmentType) throws SQLException {
        narrow(txn, paramsBySegmentType);
        // Not cached, because the text embeds the values and so changes row by row; the statement
        // is closed after use.
        try (Statement s = connection.createStatement()) {
            locksOrChangesPending = !connection.getAutoCommit();
            s.executeUpdate(insertSql(table, true, txn));
        }
    }

    public long getRowCount(final String table) throws SQLException {
        try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always yields one row, so the result of next is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }

    public void commit() throws SQLException {
        // The flag drops only once the commit succeeds; if it throws, the work stays marked as
        // pending.
        connection.commit();
        locksOrChangesPending = false;
    }

    public void rollback() throws SQLException {
        connection.rollback();
        locksOrChangesPending = false;
    }

    public boolean isClosed() {
        try {
            // A failing check counts as closed, so release discards statements rather than caching
            // them.
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    /** Closes the statements and the connection; failures are logged. */
    public void close() {
        // Only idle statements are closed here. A statement still on loan is closed when it is
        // released, because isClosed then reports true.
        for (final PreparedStatement ps : idle.values()) close(ps);
        idle.clear();
        try {
            connection.close();
        } catch (SQLException e) {
            logger.debug("closing " + this + " failed", e);
        }
    }

    public String getConnectionMetadata() {
        try {
            final DatabaseMetaData meta = connection.getMetaData();
            return Utils.getProperties(meta).toString();
        } catch (SQLException e) {
            // Returns the error text instead of throwing.
            return e.toString();
        }
    }

    public String getConnectionProperties() {
        return Utils.getProperties(connection).toString();
    }

    @Override
    public String toString() {
        return database.toString();
    }
}
