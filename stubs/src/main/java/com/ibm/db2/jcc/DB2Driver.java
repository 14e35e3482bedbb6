/*
 * Stand-in for the IBM DB2 JDBC driver: no DB2 server can be had here. It takes URLs
 * "jdbc:db2:<H2 database>" (for example jdbc:db2:file:./target/fcm) and opens the embedded H2
 * database of that name in its DB2 compatibility mode.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {
    private static final String PREFIX = "jdbc:db2:";

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String h2(final String url) {
        return "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=DB2";
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        return acceptsURL(url) ? new org.h2.Driver().connect(h2(url), info) : null;
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
        return new org.h2.Driver().getPropertyInfo(h2(url), info);
    }

    @Override
    public int getMajorVersion() {
        return 4;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
