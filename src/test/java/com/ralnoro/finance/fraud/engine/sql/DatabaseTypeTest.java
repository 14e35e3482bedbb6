/*
 * Exercises DatabaseType, which turns a table column and a message field into a SqlParam and
 * recognizes constraint-violation SQLExceptions. The first test binds five DB2 parameters into an
 * H2 insert and reads the row back; the second checks which parameter class Oracle picks and that
 * an unknown column type is refused; the third covers SQLState, vendor code, exception class and
 * chained exceptions.
 */
package com.ralnoro.finance.fraud.engine.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.sql.param.ByteArrayFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringFieldParameter;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;

import org.junit.Test;

public class DatabaseTypeTest {
    private static final MessageAPI API = MessageAPI.getDefault();

    private static ColumnInfo column(String name, int type, String typeName) {
        // Every column sits on table T with the same remaining attributes; only name, JDBC type
        // and type name vary.
        return new ColumnInfo("T", name, type, typeName, 20, 2, true);
    }

    @Test
    public void fieldsAreBoundByTheColumnsTypeAndAbsentSegmentsAsNull() throws Exception {
        Transaction txn = new Transaction(MessageApiEncoding.getDefault());
        txn.addSegment(SegmentType.SMH);
        API.getField("smh_tran_type").setString(txn, "TRX");
        API.getField("smh_client_tran_type").setLong(txn, 77);
        txn.addSegment(SegmentType.RQO);
        // 1400000000000 ms after the epoch is 2014-05-13 16:53:20 UTC, so the DATE column keeps
        // only 2014-05-13.
        API.getField("rqo_tran_date").encodeMilliTime(txn, 1400000000000L);
        // 3723000 ms is 1 h 2 min 3 s, read back below as 01:02:03.
        API.getField("rqo_tran_time").encodeMilliTime(txn, 3723000);

        SqlParam[] params = {
            DatabaseType.DB2.createParameter(column("SMH_TRAN_TYPE", Types.VARCHAR, "VARCHAR"), API.getField("smh_tran_type")),
            DatabaseType.DB2.createParameter(column("SMH_CLIENT_TRAN_TYPE", Types.INTEGER, "INTEGER"), API.getField("smh_client_tran_type")),
            DatabaseType.DB2.createParameter(column("RQO_TRAN_DATE", Types.DATE, "DATE"), API.getField("rqo_tran_date")),
            DatabaseType.DB2.createParameter(column("RQO_TRAN_TIME", Types.TIME, "TIME"), API.getField("rqo_tran_time")),
            DatabaseType.DB2.createParameter(column("AQC_BAL", Types.DECIMAL, "DECIMAL"), API.getField("aqc_bal")),
        };
        // TIME ZONE=UTC keeps the stored date and time on the UTC values the milliseconds give.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:params;TIME ZONE=UTC", "sa", "")) {
            c.createStatement().execute("CREATE TABLE T (SMH_TRAN_TYPE VARCHAR(3), SMH_CLIENT_TRAN_TYPE INT, RQO_TRAN_DATE DATE, RQO_TRAN_TIME TIME, AQC_BAL DECIMAL(13,2))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?,?,?,?,?)");
            // Parameter i binds placeholder i+1, matching the column order of T.
            for (int i = 0; i < params.length; i++) params[i].setParameter(ps, i + 1, txn);
            ps.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT * FROM T");
            rs.next();
            assertEquals("TRX", rs.getString(1));
            assertEquals(77, rs.getInt(2));
            assertEquals("2014-05-13", rs.getString(3));
            assertEquals("01:02:03", rs.getString(4));
            // The absent AQC segment binds as SQL NULL rather than failing the insert.
            assertNull(rs.getObject(5));
        }
        assertEquals(SegmentType.AQC, params[4].getSegmentType());
        // appliesTo is false because the transaction has no AQC segment.
        assertFalse(params[4].appliesTo(txn));
    }

    @Test
    public void oracleBitDataGoesRawAndUnknownTypesAreRefused() {
        SqlParam text = DatabaseType.ORACLE.createParameter(column("SMH_TRAN_TYPE", Types.VARCHAR, "VARCHAR2"), API.getField("smh_tran_type"));
        assertTrue(text instanceof StringFieldParameter);
        // forBitData is set on the field's shared format, so it is reset in finally for any later
        // use of rrr_unused.
        API.getField("rrr_unused").format.forBitData = true;
        try {
            SqlParam raw = DatabaseType.ORACLE.createParameter(column("RRR_UNUSED", Types.VARCHAR, "VARCHAR2"), API.getField("rrr_unused"));
            // With the bit-data flag, the same VARCHAR2 column takes raw bytes instead of a
            // string.
            assertTrue(raw instanceof ByteArrayFieldParameter);
        } finally {
            API.getField("rrr_unused").format.forBitData = false;
        }
        try {
            // A Types.OTHER column named GEOMETRY maps to no parameter type and raises
            // ConfigurationException.
            DatabaseType.DB2.createParameter(column("X", Types.OTHER, "GEOMETRY"), API.getField("smh_tran_type"));
            fail();
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void constraintViolationsAreKnownByClassOrVendorCode() {
        // DB2 recognizes a duplicate from SQLState 23505 with vendor code -803.
        assertTrue(DatabaseType.DB2.isConstraintViolation(new SQLException("dup", "23505", -803)));
        // For Oracle, the exception class alone is enough.
        assertTrue(DatabaseType.ORACLE.isConstraintViolation(new SQLIntegrityConstraintViolationException("dup")));
        SQLException chained = new SQLException("batch", "x", 0);
        chained.setNextException(new SQLException("dup", "23000", 1));
        // The violation sits in the next exception of the chain, so the check follows
        // getNextException past the first one.
        assertTrue(DatabaseType.ORACLE.isConstraintViolation(chained));
        // An unrelated SQLState with vendor code -204 is not counted as a violation.
        assertFalse(DatabaseType.DB2.isConstraintViolation(new SQLException("other", "x", -204)));
    }
}
