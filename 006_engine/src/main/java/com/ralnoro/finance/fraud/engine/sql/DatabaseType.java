/*
 * Gathers the settings that differ by database backend. Each constant supplies a driver class,
 * byte and bit storage formats, a SQL expression for the current UTC time, a regex for data column
 * names, a literal template, a flag for SAS-epoch times, the text placed before tuples, and the
 * error codes that count as constraint violations. Each constant also fills a map from
 * database-specific column type names to factories. createParameter looks up a column's type name
 * in that map and builds the SqlParam that binds a Field to the column. The factories are made by
 * reflection over a parameter class's static create method or its constructor.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sql.param.ByteArrayFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.DateFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.DoubleFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.IntFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.LongFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.NumberFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleBinaryDoubleFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.OracleTimestampField;
import com.ralnoro.finance.fraud.engine.sql.param.StringFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.TimeFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.TimestampFieldParameter;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;

public enum DatabaseType {

    /**
     * DB2 keeps binary data in one column matched by ^SEGMENT_DATA$ and gets UTC time by
     * subtracting CURRENT_TIMEZONE from CURRENT_TIMESTAMP.
     */
    DB2("com.ibm.db2.jcc.DB2Driver",
            SQLByteStorage.BYTE_ARRAY,
            BitStorage.BYTES,
            "CURRENT_TIMESTAMP - CURRENT_TIMEZONE",
            "^SEGMENT_DATA$",
            "0x...",
            false,
            " VALUES ",
            new int[]{-803, -911, -913}) {
                @Override
                public boolean isTooManyOpenCursors(SQLException e) {
                     // Always false for DB2, whatever the error.
                     return false;
                }

                @Override
                void constructFactories() {
                    // Keys must equal ColumnInfo.databaseSpecificTypeName exactly, including
                    // multi-word names such as VARCHAR FOR BIT DATA. DECIMAL and DOUBLE share the
                    // double parameter, and SMALLINT and INTEGER share the int parameter.
                    parameterFactories.put("BIGINT", factoryFor(LongFieldParameter.class));
                    parameterFactories.put("CHAR", factoryFor(StringFieldParameter.class));
                    parameterFactories.put("DATE", factoryFor(DateFieldParameter.class));
                    parameterFactories.put("DECIMAL", factoryFor(DoubleFieldParameter.class));
                    parameterFactories.put("DOUBLE", factoryFor(DoubleFieldParameter.class));
                    parameterFactories.put("INTEGER", factoryFor(IntFieldParameter.class));
                    parameterFactories.put("SMALLINT", factoryFor(IntFieldParameter.class));
                    parameterFactories.put("TIME", factoryFor(TimeFieldParameter.class));
                    parameterFactories.put("TIMESTAMP", factoryFor(TimestampFieldParameter.class));
                    parameterFactories.put("VARCHAR", factoryFor(StringFieldParameter.class));
                    parameterFactories.put("VARCHAR FOR BIT DATA", factoryFor(ByteArrayFieldParameter.class));
                }

                @Override
                public Array createArray(Connection cnxn, String typeName, ArrayList<Struct> structs) throws SQLException {
                    // A null or empty list yields a null Array rather than an empty one; the
                    // Oracle version does the same.
                    if (structs == null || structs.isEmpty()) return null;
                    return cnxn.createArrayOf(typeName, structs.toArray(new Struct[structs.size()]));
                }
            },
    /**
     * Oracle spreads data over base64 text columns whose names match VARIABLE_DATA_ plus two
     * digits, for example VARIABLE_DATA_07, and its times use the SAS epoch.
     */
    ORACLE("oracle.jdbc.OracleDriver",
            SQLByteStorage.BASE64_MULTI_CHAR_COLS,
            BitStorage.BASE64,
            "SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)",
            "^VARIABLE_DATA_\\d\\d$",
            "0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x..., 0x...",
            true,
            " ",
            new int[]{1, 60}) {
                @Override
                public boolean isTooManyOpenCursors(SQLException e) {
                    // Only Oracle error code 1000 counts as too many open cursors.
                    return e.getErrorCode() == 1000;
                }

                @Override
                void constructFactories() {
                    parameterFactories.put("DATE", factoryFor(DateFieldParameter.class));
                    parameterFactories.put("BINARY_DOUBLE", factoryFor(OracleBinaryDoubleFieldParameter.class));
                    parameterFactories.put("TIMESTAMP", factoryFor(OracleTimestampField.class));
                    // RAW must be registered before VARCHAR2, because the VARCHAR2 factory reads
                    // it from the map when that factory is created; if RAW were registered later,
                    // the raw field would hold null.
                    parameterFactories.put("RAW", factoryFor(ByteArrayFieldParameter.class));
                    parameterFactories.put("NUMBER", factoryFor(NumberFieldParameter.class));
                    parameterFactories.put("VARCHAR2", new ParameterFactory() {
                        final ParameterFactory raw = parameterFactories.get("RAW");
                        final ParameterFactory string = factoryFor(StringFieldParameter.class);

                        @Override
                        SqlParam create(ColumnInfo columnInfo, Field field) {
                            // Fields whose format is marked for bit data bind through the RAW
                            // byte-array parameter; all other fields bind as strings.
                            final ParameterFactory f = field.format.forBitData ? raw : string;
                            return f.create(columnInfo, field);
                        }
                    });
                }

                @Override
                public Array createArray(Connection cnxn, String typeName, ArrayList<Struct> structs) throws SQLException {
                    if (structs == null || structs.isEmpty()) return null;
                    // The connection is cast to OracleConnection, so a connection of any other
                    // class fails here with a ClassCastException.
                    return ((OracleConnection) cnxn).createOracleArray(typeName, structs.toArray(new Struct[structs.size()]));
                }
            },
    /**
     * The file-based type registers no column factories, so createParameter throws
     * ConfigurationException for every column. Its empty code list means isConstraintViolation
     * matches only SQLIntegrityConstraintViolationException.
     */
    FILEBASED(null, null, null, null, null, null, false, "", new int[0]) {
                @Override
                void constructFactories() {
                }

                @Override
                public boolean isTooManyOpenCursors(SQLException e) {
                    throw new IllegalStateException();
                }

                @Override
                public Array createArray(Connection cnxn, String typeName, ArrayList<Struct> structs) throws SQLException {
                    throw new UnsupportedOperationException();
                }
            };

    public final String defaultDriver;
    public final SQLByteStorage defaultStorage;
    public final BitStorage defaultBitStorage;
    public final String columnNamePattern;
    public final String literalValue;
    public final boolean timeUsesSasEpoch;
    public final String tupleValue;
    public final String utcCurrentTimestamp;

    final HashMap<String, ParameterFactory> parameterFactories;
    /**
     * Not final: setConstraintViolationErrorCodes can replace it, and because enum constants are
     * shared, the change applies to every user of that constant.
     */
    private int[] constraintViolationErrorCodes;

    /**
     * Prefers a create(ColumnInfo, Field) method declared in the class itself, which is invoked
     * with a null receiver and so has to be static. If there is none, it falls back to a public
     * constructor with the same parameters. A class offering neither throws ConfigurationException
     * while the constants are being built, so the enum fails to initialize.
     */
    private static ParameterFactory factoryFor(Class<?> clazz) {
        final Class<?>[] paramTypes = {ColumnInfo.class, Field.class};
        try {
            final Method method = clazz.getDeclaredMethod("create", paramTypes);
            method.setAccessible(true);
            return new ParameterFactory() {
                @Override
                SqlParam create(ColumnInfo columnInfo, Field field) {
                    // Reflection failures, and exceptions thrown by the target method, are all
                    // rethrown wrapped in OSEAssertionException.
                    try {
                        return (SqlParam) method.invoke(null, columnInfo, field);
                    } catch (IllegalAccessException e) {
                        throw new OSEAssertionException(e);
                    } catch (IllegalArgumentException e) {
                        throw new OSEAssertionException(e);
                    } catch (InvocationTargetException e) {
                        throw new OSEAssertionException(e);
                    }
                }
            };
        } catch (NoSuchMethodException e) {
            try {
                final Constructor<SqlParam> constructor = (Constructor<SqlParam>) clazz.getConstructor(paramTypes);
                constructor.setAccessible(true);
                return new ParameterFactory() {
                    @Override
                    SqlParam create(ColumnInfo columnInfo, Field field) {
                        try {
                            return constructor.newInstance(columnInfo, field);
                        } catch (InstantiationException e) {
                            throw new OSEAssertionException(e);
                        } catch (IllegalAccessException e) {
                            throw new OSEAssertionException(e);
                        } catch (IllegalArgumentException e) {
                            throw new OSEAssertionException(e);
                        } catch (InvocationTargetException e) {
                            throw new OSEAssertionException(e);
                        }
                    }
                };
            } catch (NoSuchMethodException ee) {
                throw new ConfigurationException(ee);
            }
        } catch (SecurityException e) {
            throw new ConfigurationException(e);
        }
    }

    private DatabaseType(String driver, SQLByteStorage storage, BitStorage bitStorage, String utcCurrentTimestamp, String columnNamePattern, String literalValue, boolean timeUsesSasEpoch, String tupleValue, int[] constraintViolationErrorCodes) {
        this.defaultDriver = driver;
        this.defaultStorage = storage;
        this.defaultBitStorage = bitStorage;
        this.utcCurrentTimestamp = utcCurrentTimestamp;
        this.timeUsesSasEpoch = timeUsesSasEpoch;
        this.columnNamePattern = columnNamePattern;
        this.literalValue = literalValue;
        this.tupleValue = tupleValue;
        this.constraintViolationErrorCodes = constraintViolationErrorCodes;
        // The map must exist before constructFactories runs, because that call runs the constant
        // body's override, which writes into the map from inside this constructor.
        this.parameterFactories = new HashMap<String, ParameterFactory>(100);
        constructFactories();
    }

    abstract void constructFactories();

    ParameterFactory getFactory(ColumnInfo columnInfo) {
        final String key = columnInfo.databaseSpecificTypeName;
        final ParameterFactory rv = parameterFactories.get(key);
        if (rv != null) return rv;
        // An unknown type name raises ConfigurationException carrying the ColumnInfo instead of
        // returning null.
        throw new ConfigurationException(columnInfo);

    }

    public SqlParam createParameter(ColumnInfo columnInfo, Field field) {
        final ParameterFactory f = getFactory(columnInfo);
        return f.create(columnInfo, field);
    }

    public abstract Array createArray(Connection cnxn, String typeName, ArrayList<Struct> structs) throws SQLException;

    public void setConstraintViolationErrorCodes(int[] errorCodes) {
        constraintViolationErrorCodes = errorCodes;
    }

    public final boolean isConstraintViolation(SQLException e) {
        // Walks the getNextException chain and returns true at the first link that is an
        // SQLIntegrityConstraintViolationException or whose vendor code is in the list. Example:
        // on DB2, a chain of an SQLException with code 0 followed by one with code -911 returns
        // true at the second link.
        for (SQLException ee = e; ee != null; ee = ee.getNextException()) {
            if (ee instanceof SQLIntegrityConstraintViolationException) return true;
            for (int ec : constraintViolationErrorCodes) {
                if (ec == ee.getErrorCode()) return true;
            }
        }
        return false;
    }

    public abstract boolean isTooManyOpenCursors(SQLException e);

    private static abstract class ParameterFactory {
        abstract SqlParam create(ColumnInfo columnInfo, Field field);
    }
}
