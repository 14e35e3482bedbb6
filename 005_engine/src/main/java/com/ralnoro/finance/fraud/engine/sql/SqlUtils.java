/*
 * Helpers used around JDBC work: loading a driver class by name, closing a statement without
 * throwing, reading nullable or blank-padded columns from a ResultSet, and turning a chain of
 * SQLExceptions into one line of text. Each method is static and stands alone, and the class holds
 * no state.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JDBC helpers.
 */
public final class SqlUtils {

    /** Loads a JDBC driver class, so that it registers itself. */
    public static void loadDriver(final String driver, final Logger logger) {
        // A null driver name means no driver is loaded; the method just returns.
        if (driver == null) return;
        try {
            // Class.forName runs the class's static initializer, which is where a JDBC driver
            // registers itself.
            Class.forName(driver);
            logger.debug("JDBC driver " + driver + " loaded");
        } catch (ClassNotFoundException e) {
            // A missing driver class is reported as a ConfigurationException that carries the
            // cause.
            throw new ConfigurationException("JDBC driver " + driver + " not found", e);
        }
    }

    /** Closes a statement; a failure is logged. */
    public static void close(final Statement stmt, final Logger logger) {
        // A null statement is ignored, so callers can close in a finally block even when creating
        // the statement failed.
        if (stmt == null) return;
        try {
            stmt.close();
        } catch (SQLException e) {
            logger.warn("closing a statement failed", e);
        }
    }

    /**
     * getInt gives 0 for SQL NULL, so wasNull must be asked right after it to tell NULL apart from
     * a real 0.
     */
    public static Integer integerOrNull(final ResultSet rs, final String column) throws SQLException {
        final int v = rs.getInt(column);
        return rs.wasNull() ? null : v;
    }

    /** The column's text without trailing blanks; "" for NULL. */
    public static String trimTrailing(final ResultSet rs, final String column) throws SQLException {
        final String s = trimTrailingOrNull(rs, column);
        return s == null ? "" : s;
    }

    /**
     * Only the space character is stripped, not tabs or other whitespace; for example "AB  " gives
     * "AB" and "   " gives "", while NULL stays null.
     */
    public static String trimTrailingOrNull(final ResultSet rs, final String column) throws SQLException {
        final String s = rs.getString(column);
        if (s == null) return null;
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }

    public static String toString(final SQLException e) {
        return toString(e, " ");
    }

    /** The exception and those chained to it by getNextException, with their states and codes. */
    public static String toString(final SQLException e, final String separator) {
        final StringBuilder sb = new StringBuilder();
        // The loop follows getNextException until it returns null, and the separator goes only
        // between entries, so two chained exceptions give "m1 [SQLState=s1, errorCode=1] m2
        // [SQLState=s2, errorCode=2]".
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(x.getMessage()).append(" [SQLState=").append(x.getSQLState()).append(", errorCode=").append(x.getErrorCode()).append(']');
        }
        return sb.toString();
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SqlUtils() {}
}
