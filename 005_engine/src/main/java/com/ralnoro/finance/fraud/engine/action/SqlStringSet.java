/*
 * A string set whose contents are the first column of a SQL query, and the query runs again every
 * time the set is iterated. Nothing is cached, so `contains` and any other iterator-based method
 * re-queries the database. `size` is unsupported, so `AbstractSet` methods that rely on it, such
 * as `isEmpty`, throw. Subclasses can bind query parameters in `setSelectParams` and see each row
 * in `handleRow`.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SqlStringSet extends AbstractSet<String>
{
	private static final Logger logger = Logger.getLogger(SqlStringSet.class);

	final SqlDatabase database;
	private final String sql;

	public SqlStringSet(SqlDatabase database, String sql)
	{
		this.database = database;
		// Each newline plus the whitespace after it collapses to one space. For example, "SELECT
		// id\n   FROM t" becomes "SELECT id FROM t".
		this.sql = sql.replaceAll("\n\\s*", " ").trim();

		if (logger.isDebugEnabled())
			logger.debug(this.sql);
	}

	protected void setSelectParams(PreparedStatement ps) throws SQLException
	{}

	protected void handleRow(ResultSet rs) throws SQLException
	{}

	/**
	 * Runs the query in a retry loop and returns the first-column values in row order, interned so
	 * that duplicate strings share one instance.
	 */
	private ArrayList<String> values()
	{
		database.start();
		// retries on a closed connection or a recoverable SQL error
		for (;;)
		{
			SqlConnection cnxn = database.connect();

			try
			{
				PreparedStatement ps = cnxn.getPreparedStatement(sql);
				setSelectParams(ps);
				try
				{
					ResultSet rs = ps.executeQuery();

					try
					{
						ArrayList<String> rv = new ArrayList<String>(20000);
						int cnt = 0;
						boolean trace = logger.isTraceEnabled();
						long t = System.nanoTime();

						logger.debug("loading SQL values...");

						while (rs.next())
						{
							++cnt;

							String key = rs.getString(1).intern();

							rv.add(key);

							if (trace)
								logger.trace(key);

							handleRow(rs);
						}

						t = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t);

						logger.debug(cnt + " value(s) loaded in " + t + "ms");
						return rv;
					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					cnxn.release(ps);
				}
			}
			catch (SQLException e)
			{
				if (cnxn.isClosed())
					continue;

				if (e instanceof SQLRecoverableException)
				{
					cnxn.close();
					continue;
				}

				throw new ConfigurationException(e);
			}
			finally
			{
				database.release(cnxn);
			}
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		// Each call reruns the query and iterates over a fresh list.
		return values().iterator();
	}

	@Override
	public int size()
	{
		throw new UnsupportedOperationException();
	}
}
