/*
 * Reads transaction rows through MyBatis sessions opened at READ_UNCOMMITTED and hands each row,
 * as an IndexableMap, to a callback. getTransactionsForAllTypes repeats a mapped select until a
 * pass yields no rows, then optionally flushes its callback. getTransactions fills the
 * placeholders of the "getTransactions" mapped statement with the table name and numbers as
 * literal text. query then runs that SQL over plain JDBC, keeping columns chosen by include and
 * converting values with getTypedObject, and the callback is flushed afterwards.
 */
package com.ralnoro.finance.fraud.analysis.sql;

import com.ralnoro.finance.fraud.analysis.components.callbacks.BatchResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.analysis.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.common.DbDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class TxDAO extends DbDAO {
	private static final Logger trace = Logger.getLogger(TxDAO.class);

	
	@Inject
	public TxDAO(@Named("tdrSqlSessionFactory") SqlSessionFactory sf) {
		setSessionFactory(sf);

	}
	/**
	 * Always returns an empty list; rows reach the caller only through cb.transform. The select
	 * repeats until a pass returns no rows, so later passes must return fewer or no rows or the
	 * loop does not end.
	 */
	public List<IndexableMap>getTransactionsForAllTypes(Collection<IndexableType>idxTypes, String dateTimePattern, Integer subLimit, Integer totalLimit, ESTransformCallback cb,
			boolean flushOnFinish)  {
		SqlSession sess = null;
		Map< String, Object >param = new HashMap<>();
		param.put("idxTypes", idxTypes);
		if (subLimit != null)
				param.put("subLimit", subLimit);
		if (totalLimit != null)
			param.put("totalLimit",  totalLimit);
		// The anonymous handler can only change a final holder, so the row count of the current
		// pass is kept in an AtomicInteger.
		final AtomicInteger rowCount = new AtomicInteger(0);
		ResultHandler rsh = new ResultHandler() {

			@Override
			public void handleResult(ResultContext ctx) {
				rowCount.incrementAndGet();
				IndexableMap resultMap = (IndexableMap)ctx.getResultObject();
				cb.transform(resultMap);
			}
		};

		try {
	    	sess = getSessionFactory().openSession(TransactionIsolationLevel.READ_UNCOMMITTED);
			// repeat the query until it returns no more rows
			do {
				
				// Reset before each pass so the loop condition sees only the rows of that pass.
				rowCount.getAndSet(0);
				sess.select("getIncrTransactionsOfAllTypes", param, rsh);			
			} while (rowCount.get() > 0);
		} 
		finally {
			// Runs in finally, so the callback is also flushed when the select throws.
			if (flushOnFinish) {
				cb.flush();			
			}
			if (sess != null)
				sess.close();
		}
		
		
		return Collections.emptyList();
	}
	
	/**
	 * Get inflight transactions as map against provided transaction table name.
	 */
	public void getTransactions(BatchResultCallback cb, String transactionTypeTable, int tableRowSize, int lookbackDays, Set<String> inclusionFields)
			throws  DbException {
		getTransactions(cb, transactionTypeTable, tableRowSize, lookbackDays, inclusionFields, Collections.<String, String>emptyMap());
	}

	/**
	 * As above, with each column named in ruaAliasMapping read under its alias.
	 */
	public void getTransactions(BatchResultCallback cb, String transactionTypeTable, int tableRowSize, int lookbackDays, Set<String> inclusionFields,
			Map<String, String> ruaAliasMapping) throws  DbException {
		if ( inclusionFields == null)
			inclusionFields = Collections.emptySet();
		
		// The name is pasted into the SQL text rather than bound, so only letters and underscores
		// pass; "TXN_CARD" is accepted, while "TXN1" and the empty string are rejected.
		if (!transactionTypeTable.matches("[A-Za-z_]+"))
			throw new IllegalArgumentException("Invalid transaction type");
		
		
		HashMap<String, Object> params = new HashMap<>();
		params.put("transactionType", transactionTypeTable);
		params.put("rows", tableRowSize);
		params.put("lookbackDays", lookbackDays);
		

			MappedStatement mappedStatement = getSessionFactory().getConfiguration().getMappedStatement("getTransactions");
			BoundSql boundSql = mappedStatement.getBoundSql(params);
			String sql = boundSql.getSql();
			
			// Placeholders are replaced in order: the first two get the table name, the third
			// lookbackDays and the fourth tableRowSize, so the statement's "?" order must match;
			// quoteReplacement keeps "$" and "\" literal.
			sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(transactionTypeTable));
			sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(transactionTypeTable));
			sql = sql.replaceFirst("\\?", String.valueOf(lookbackDays));
			sql = sql.replaceFirst("\\?", String.valueOf(tableRowSize));
		try {				
			query(sql, cb, inclusionFields, transactionTypeTable, ruaAliasMapping);
		} catch (Exception e) {
			throw new DbException(e.getLocalizedMessage(), e);
		}
		finally {
			// The callback is flushed once, also when the query fails.
			cb.flush();
		}
	}

	private void query(String sql, BatchResultCallback cb, Set<String> inclusionFields, String transactionTypeTable,
			Map<String, String> ruaAliasMapping) throws SQLException 
	{
		SqlSession sess = null;
		try {
			sess = getSessionFactory().openSession(TransactionIsolationLevel.READ_UNCOMMITTED);
			try (Connection conn = sess.getConnection();) {
				try (Statement stmt = conn.createStatement()) {
					// The callback's batch size is the fetch-size hint for how many rows the
					// driver reads per round trip.
					stmt.setFetchSize(cb.getBatchSize());
						try (ResultSet rs = stmt.executeQuery(sql)) {
							rs.setFetchSize(cb.getBatchSize());
							ResultSetMetaData rsmd = rs.getMetaData();
							int columnCount = rsmd.getColumnCount();
							while (rs.next()) {
								IndexableMap resultMap = new IndexableMap();
								// "_TYPE" is set before the columns, so a column whose name or
								// alias is "_TYPE" would overwrite it.
								resultMap.put("_TYPE", transactionTypeTable);
								for (int i = 0; i < columnCount; i++) {
									String columnName = rsmd.getColumnName(i + 1);
									// The alias is applied before the include check, so
									// inclusionFields must name aliased columns.
									columnName = ruaAliasMapping.getOrDefault(columnName, columnName);
									if (include(columnName, inclusionFields)) {
										Object object = getTypedObject(rsmd.getColumnType(i + 1), rs, i);
										// SQL NULLs are left out, so a missing key means either
										// NULL or an excluded column.
										if (object != null) {
											resultMap.put(columnName, object);
										}
									}
								}
								cb.collect(resultMap);
							}
						}
				}
			}
		} finally {
			if (sess != null)
				sess.close();
		}
	}

	/**
	 * i is zero-based while JDBC columns start at 1, hence i + 1. Timestamps are read with a GMT
	 * calendar, and strings are trimmed, so "AB  " becomes "AB".
	 */
	private Object getTypedObject(int type, ResultSet rs, int i) throws SQLException {
		Object ret = null;
		if (type == Types.TIMESTAMP) {
			ret = rs.getTimestamp(i + 1, Calendar.getInstance(TimeZone
					.getTimeZone("GMT")));
		} else {
			Object object = rs.getObject(i + 1);
			if (object instanceof String) {
				String obj = (String) object;

				ret = obj.trim();
			} else {
				ret = object;
			}
		}
		return ret;
	}

	/**
	 * A null or empty set keeps every column; otherwise the match is exact and case-sensitive.
	 */
	private boolean include(String columnName, Set<String> inclusionFields) {
		boolean include = true;
		if (inclusionFields != null && !inclusionFields.isEmpty()) {
			include = inclusionFields.contains(columnName);
		}
		return include;
	}

	
	
}
