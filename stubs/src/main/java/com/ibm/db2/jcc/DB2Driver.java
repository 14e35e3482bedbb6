/*
 * Stand-in for the IBM DB2 JDBC driver: no DB2 server can be had here. It takes URLs
 * "jdbc:db2:<H2 database>" (for example jdbc:db2:file:./target/fcm) and opens the embedded H2
 * database of that name in its DB2 compatibility mode. Column metadata names the types as DB2
 * does (VARCHAR, CHAR, DOUBLE, VARCHAR FOR BIT DATA), where H2 names them otherwise.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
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

    /** H2's type names and those DB2 gives the same types. */
    private static final Map<String, String> DB2_TYPE_NAMES = Map.of("CHARACTER VARYING", "VARCHAR", "CHARACTER", "CHAR",
            "DOUBLE PRECISION", "DOUBLE", "BINARY VARYING", "VARCHAR FOR BIT DATA", "NUMERIC", "DECIMAL");

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        return wrap(Connection.class, new org.h2.Driver().connect(h2(url), info), (m, args, rv) -> !m.equals("getMetaData") ? rv
                : wrap(DatabaseMetaData.class, rv, (n, a, r) -> n.equals("getColumns") ? wrap(ResultSet.class, r, DB2Driver::typeName) : r));
    }

    private static Object typeName(final String method, final Object[] args, final Object rv) {
        return method.equals("getString") && "TYPE_NAME".equals(args[0]) ? DB2_TYPE_NAMES.getOrDefault(rv, (String) rv) : rv;
    }

    private interface Answer {
        /** What the wrapper answers to a call of the method that returned rv. */
        Object of(String method, Object[] args, Object rv);
    }

    private static <T> T wrap(final Class<T> type, final Object target, final Answer answer) {
        return type.cast(Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            try {
                return answer.of(m.getName(), args, m.invoke(target, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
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
