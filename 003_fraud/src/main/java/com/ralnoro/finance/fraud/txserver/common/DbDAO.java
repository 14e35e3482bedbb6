package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.analysis.sql.DbField;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Class to access DB for data passed.
 *
 */
@Component
@ComponentScan
public class DbDAO {
	private static final Logger trace = Logger.getLogger(DbDAO.class);
	private SqlSessionFactory sessionFactory;
	private String currentSchema;

	protected SqlSessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * Each call opens a new session from the factory, and the caller owns it and must close it.
	 */
	SqlSession openSession() {
		return getSessionFactory().openSession();
	}

	Connection openConnection() {
		return openSession().getConnection();
	}
	/**
	 * Sets the SessionFactory to be used by this DAO.
	 * @param sessionFactory SessionFactory to be used by this DAO.
	 */
	protected void setSessionFactory(SqlSessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Looks up the current schema once via the "getCurrentSchema" statement,
	 * if a SessionFactory is set and the schema is not yet known.
	 */
	public void setCurrentSchema() {
		// This does nothing without a session factory. The lookup runs only while the schema is
		// still null, so a null result is looked up again on the next call.
		if (sessionFactory != null) {
			if (currentSchema == null) {
				SqlSession sess = null;
				try {
					sess = openSession();
					// selectOne expects at most one row.
					currentSchema = sess.selectOne("getCurrentSchema");
				} finally {
					if (sess != null)
						sess.close();
				}
			}
		}
	}

	public String getCurrentSchema() {
		return currentSchema;
	}

	/**
	 * Each argument replaces the next "?" of the bound SQL, left to right. For example, "select
	 * count(*) from ?" with "TXN" gives "select count(*) from TXN". Extra arguments change
	 * nothing, and placeholders left over stay in the text. Each argument is inserted literally,
	 * so "$" and "\" in an argument are kept as they are.
	 */
	public String getMappedSQL(String queryName, String... args) {
		MappedStatement mappedStatement = getSessionFactory().getConfiguration().getMappedStatement(queryName);
		BoundSql boundSql = mappedStatement.getBoundSql(args);
		String sql = boundSql.getSql();

		// substitute each placeholder in order with the given argument
		for (String arg : args)
			sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(arg));
		return sql;
	}

	
	/**
	 * This returns true only if a row comes back whose first column is zero or less. No row at all
	 * gives false.
	 */
	private boolean isTableEmpty(String dbTable, Connection conn) throws SQLException {
		boolean isEmpty = false;
		try (PreparedStatement stmt = conn.prepareStatement(getMappedSQL("isTableEmpty", dbTable));
				ResultSet dataRes = stmt.executeQuery();) {
			while (dataRes.next()) {
				int count = dataRes.getInt(1);
				if (count <= 0)
					isEmpty = true;
			}
		}
		return isEmpty;
	}
	
	/**
	 * The search uses the current schema, which is null until setCurrentSchema has found it.
	 * getColumns treats the table name as a pattern.
	 */
	public Map<String, DbField> getFieldMetaData(String dbTable) throws SQLException {
		Map<String, DbField> result = new HashMap<>();
		SqlSession sess = null;
		try {
			sess = openSession();
			try (Connection conn = sess.getConnection()) {
				DatabaseMetaData metaData = conn.getMetaData();
				try (ResultSet res = metaData.getColumns(null, getCurrentSchema(), dbTable, null);) {
					while (res.next()) {
						// Keys are upper-cased, so column names that differ only in case overwrite
						// one another in the map.
						String name = res.getString("COLUMN_NAME").toUpperCase();
						int dataType = res.getInt("DATA_TYPE");
						int precision = res.getInt("COLUMN_SIZE");
						int scale = res.getInt("DECIMAL_DIGITS");
						String typeName = res.getString("TYPE_NAME");
						
						DbField field = new DbField();
						field.setName(name);
						field.setDbType(dataType);
						field.setPrecision(precision);
						field.setScale(scale);
						field.setTypeName(typeName);
						result.put(name, field);
						
						
					}
				}
			}
		} finally {
			if (sess != null)
				sess.close();
		}
		return result;
	}

	public Map<String, String> getGeneralMetaData() throws DbException {
		// Entries keep insertion order. toString writes each key directly followed by its value,
		// one per line, because every key already ends with ": ".
		Map<String, String> result = new LinkedHashMap<String, String>() {
			private static final long serialVersionUID = 8405477320040255184L;

			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder("\n");
				for (String key : this.keySet()) {
					builder.append(key + get(key));
					builder.append("\n");
				}
				return builder.toString();
			}
		};;
		SqlSession sess = null;
		try {
			sess = openSession();
			try (Connection conn = sess.getConnection()) {
				DatabaseMetaData metaData = conn.getMetaData();
				result.put("Database Product Name: ", metaData.getDatabaseProductName());
				result.put("Database Product Version: ", metaData.getDatabaseProductVersion());
				result.put("Logged Used: ", metaData.getUserName());
				result.put("JDBC Driver: ", metaData.getDriverName());
				result.put("Driver Version: ", metaData.getDriverVersion());
				result.put("Driver URL: ", metaData.getURL());
				// The isolation level is stored as the numeric JDBC constant.
				result.put("Isolation Level: ", String.valueOf(sess.getConnection().getTransactionIsolation()));
				// This stays null unless setCurrentSchema has run first.
				result.put("Schema: ", this.currentSchema);
			}	
		} catch (SQLException sqlException) {
			trace.error(sqlException.getLocalizedMessage(), sqlException);
			throw new DbException(sqlException.getMessage(), sqlException);
		} finally {
			if (sess != null)
				sess.close();
		}
		return result;
	}
}
