/*
 * Keeps JDBC connectivity to one database and writes transaction rows into its tables, either at
 * once on the caller's thread or through a bounded in-memory buffer. Rows go from insert to
 * insertNow, or into Batch; Batch is flushed when it fills, by a periodic BatchCommitTask, or at
 * shutdown, and each flush runs through insertBatch(PendingInsert[]). Every write borrows a pooled
 * SqlConnection with connect and returns it with release, and retries on a new connection when the
 * old one was closed or the error is recoverable. A non-transient connect failure flips the shared
 * connected flag, tells listeners and starts a monitor thread that polls until a raw connect
 * succeeds, then calls enable. Setters take effect when called before start(), which reads them to
 * build the pool, the buffer and the timer.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.action.ThreadPoolAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class SqlDatabase
{
	/**
	 * Property keys under which start() stores the credentials in clientInfoProperties, which is
	 * the Properties object passed to every DriverManager.getConnection call.
	 */
	public static final String UID = "user";
	public static final String PWD = "password";

	static final Logger logger = Logger.getLogger(SqlDatabase.class);
	/**
	 * Makes start() run its body only once; later calls return at once.
	 */
	private final AtomicBoolean started = new AtomicBoolean();

	public final String connectionUrl;

	/**
	 * Incremented once on each disable, that is once per lost-connectivity episode.
	 */
	private final AtomicLong connectFailureCount = new AtomicLong();
	public final DatabaseType type;
	private int connectionPoolInitialSize = 2;
	private String driver;
	private int connectionPoolCapacity = 100;
	private boolean connectionPoolFairLock = false;
	private int connectionPoolConcurrencyLevel = 4;
	private Properties clientInfoProperties = new Properties();
	private boolean autoCommit = true;
	private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	private String defaultSchema;
	int preparedStatementCacheLimit = 100;
	InsertType insertType = InsertType.WIDE;

	/** If set > 0 then batch inserts */
	private int batchSize = 100;
	private ScheduledThreadPoolExecutor timerService;
	/**
	 * Used as both the initial delay and the period of the batch flush schedule.
	 */
	private long batchCommitIntervalNanos = TimeUnit.SECONDS.toNanos(1);
	private int batchCoreThreadPoolSize = 10;
	/**
	 * Sleep between reconnect attempts of the connectivity monitor thread.
	 */
	public int connectivityPollMillis = 1000;

	private Pool<SqlConnection> connectionPool;
	private Batch batch;
	private BatchCommitTask batchCommitTask;
	private String name;
	private OmrHelper.Credential credentials;
	private boolean timeUsesSasEpoch;

	/**
	 * Copy-on-write: {@link #addListener(Listener)} replaces the whole array rather than modifying it.
	 */
	private Listener[] listeners = {};

	public SqlDatabase(String jdbcUrl)
	{
		connectionUrl = jdbcUrl;
		// Holds the same String reference as connectionUrl until setName is called; start() tests
		// that identity to decide whether to derive a name.
		name = jdbcUrl;
		// The second colon-separated token picks the database type, e.g. "jdbc:oracle:thin:@host"
		// gives "ORACLE"; a token with no matching DatabaseType constant makes valueOf throw
		// IllegalArgumentException, and a URL with no colon fails on the index.
		String s = jdbcUrl.split(":")[1].toUpperCase();
		type = DatabaseType.valueOf(s);
		driver = type.defaultDriver;
		timeUsesSasEpoch = type.timeUsesSasEpoch;
	}

	/** @param size defaults to 10 */
	public void setBatchCoreThreadPoolSize(int size)
	{
		batchCoreThreadPoolSize = size;
	}

	public void setCredentials(OmrHelper.Credential credentials)
	{
		this.credentials = credentials;
	}

	/**
	 * @param enabled if {@code true} then the SAS DATETIME epoch will be used for reading/writing to this database,
	 * otherwise the UNIX epoch will be used.
	 */
	public void setTimeUsesSasEpoch(boolean enabled)
	{
		this.timeUsesSasEpoch = enabled;
	}

	public boolean timeUsesSasEpoch()
	{
		return timeUsesSasEpoch;
	}

	private String composeDefaultName()
	{
		return getDefaultSchema();
	}

	public void setBatchCommitIntervalMillis(long millis)
	{
		// E.g. 500 ms becomes 500,000,000 ns; read only when BatchCommitTask.start schedules the
		// flush.
		batchCommitIntervalNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	/**
	 * @param size if > 0 then batch else disabled
	 */
	public void setBatchSize(int size)
	{
		// insert() reads this on every call, but the buffer and commit task exist only if it was >
		// 0 when start() ran.
		batchSize = size;
	}

	public void setInitialConnectionCount(int count)
	{
		connectionPoolInitialSize = count;
	}

	/**
	 * @param driver for connect
	 */
	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public void setInsertType(InsertType type)
	{
		this.insertType = type;
	}

	public void setConnectivityMonitorPollIntervalMillis(int millis)
	{
		this.connectivityPollMillis = millis;
	}

	public void setPreparedStatementCacheLimit(int limit)
	{
		preparedStatementCacheLimit = limit;
	}

	public void setDefaultSchema(String schema)
	{
		this.defaultSchema = schema;
	}

	/**
	 * Throws when unset, and start() calls this when no name was set, so setName or
	 * setDefaultSchema must come before start().
	 */
	public String getDefaultSchema()
	{
		if (defaultSchema == null)
		{
			throw new ConfigurationException("default schema is not set");
		}
		return defaultSchema;
	}

	public Properties getClientInfoProperties()
	{
		return clientInfoProperties;
	}

	public void setClientInfoProperties(Properties clientInfo)
	{
		this.clientInfoProperties = clientInfo;
	}

	public void setConnectionPoolCapacity(int connectionPoolCapacity)
	{
		this.connectionPoolCapacity = connectionPoolCapacity;
	}

	public void setConnectionPoolFairLock(boolean connectionPoolFairLock)
	{
		this.connectionPoolFairLock = connectionPoolFairLock;
	}

	public void setConnectionPoolConcurrencyLevel(int connectionPoolConcurrencyLevel)
	{
		this.connectionPoolConcurrencyLevel = connectionPoolConcurrencyLevel;
	}

	public void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}

	public void setIsolationLevel(int isolationLevel)
	{
		this.isolationLevel = isolationLevel;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public synchronized void start()
	{
		if (!started.compareAndSet(false, true))
		{
			return;
		}

		// Reference comparison, true only while name is still the URL object stored by the
		// constructor.
		if ((name == connectionUrl))
		{
			name = composeDefaultName();
		}

		SqlUtils.loadDriver(driver, logger);
		Configurations.ensureNotNull("credentials", credentials);

		// Written into the shared properties before any connection is made, so the pool and the
		// monitor thread connect with these values.
		clientInfoProperties.put(UID, credentials._username);
		clientInfoProperties.put(PWD, credentials._decodedPasswd);
		if (logger.isTraceEnabled())
		{
			// log a copy with the password masked
			Properties loggable = new Properties();
			loggable.putAll(clientInfoProperties);
			loggable.put(PWD, "****");
			StringBuilder sb = new StringBuilder();
			sb.append(this).append(" Client Info Properties");
			StringBuilders.append(sb, loggable, "\n  ");
			logger.trace(sb);
		}

		if (batchSize > 0)
		{
			// Batched rows are committed explicitly by insertBatch, so connections made later by
			// createConnection are created with auto-commit off.
			autoCommit = false;
			if (timerService == null)
			{
				NamedThreadFactory tf = new NamedThreadFactory(name + " Batch", false);
				timerService = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(batchCoreThreadPoolSize, tf);
			}
			// The buffer's capacity is fixed here at batchSize; addUntilFull drains it when it
			// reaches that size.
			this.batch = new Batch(new PendingInsert[batchSize]);
			batchCommitTask = new BatchCommitTask();
		}

		connectionPool = new Pool<SqlConnection>(connectionPoolCapacity, connectionPoolFairLock, connectionPoolConcurrencyLevel, connectionPoolInitialSize)
		{
			@Override
			protected SqlConnection create()
			{
				return createConnection();
			}
		};
		try
		{
			// Set before the pool opens its first connections so a non-transient failure inside
			// createConnection can compareAndSet it to false and call disable exactly once; on
			// success notifyListeners(true) also starts the batch commit schedule.
			connected.set(true);
			connectionPool.start();
			notifyListeners(true);
		}
		catch (UnavailableException ex)
		{
			// the connectivity monitor enables the database once a connect succeeds
		}
	}

	public ArrayList<ColumnInfo> getColumnInfo(String table) throws SQLException
	{
		// Retries without limit: a closed connection or a SQLRecoverableException loops to a fresh
		// pooled connection, any other SQLException propagates, and finally releases each borrowed
		// connection, including on return.
		while (true)
		{
			SqlConnection cnxn = connect();
			try
			{
				return cnxn.getColumnInfo(table);
			}
			catch (SQLException e)
			{
				if (cnxn.isClosed())
				{
					// assume connection was closed when the SQLRecoverableException was thrown
					continue;
				}
				if (e instanceof SQLRecoverableException)
				{
					// don't know why the connection was discarded so close to be safe
					cnxn.close();
					continue;
				}
				throw e;
			}
			finally
			{
				release(cnxn);
			}
		}
	}

	/**
	 * Stops the periodic flush first so it cannot drain concurrently, then writes what is still
	 * buffered while the pool still works, and only after that closes the pool and the timer.
	 */
	public void shutdown()
	{
		if (batchCommitTask != null)
		{
			batchCommitTask.stop();
			PendingInsert[] pending = batch.drain();
			if (pending.length > 0)
			{
				insertBatch(pending);
			}
		}

		Services.shutdown(connectionPool);

		if (timerService != null)
		{
			timerService.shutdown();
		}
	}

	@Override
	public String toString()
	{
		return "[" + name + "]";
	}

	/**
	 * Will retry until connected
	 */
	private void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType)
	{
		// Same retry rule as getColumnInfo; a non-recoverable SQLException is logged and rethrown
		// unchecked, an UnavailableException from connect reaches the caller, and break runs only
		// after the finally block has released the connection.
		while (true)
		{
			SqlConnection cnxn = connect();
			try
			{
				insertNow(table, txn, paramsBySegmentType, cnxn);
			}
			catch (SQLException e)
			{
				if (cnxn.isClosed())
				{
					// assume connection was closed when the SQLRecoverableException was thrown
					continue;
				}
				if (e instanceof SQLRecoverableException)
				{
					// don't know why the connection was discarded so close to be safe
					cnxn.close();
					continue;
				}

				logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
				throw new RuntimeException("", e);
			}
			finally
			{
				release(cnxn);
			}
			break;
		}
	}

	public void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException
	{
		// The InsertType strategy decides the SQL shape; this overload neither retries nor
		// releases the given connection.
		insertType.insert(table, txn, paramsBySegmentType, cnxn);
	}

	private void insertBatch(String table, Transaction txn, SqlParam[][] params)
	{
		PendingInsert insert = new PendingInsert(table, txn, params);
		// Returns the drained array only when this row filled the buffer, and the caller's thread
		// then writes that whole batch synchronously.
		PendingInsert[] full = batch.addUntilFull(insert);
		if (full != null)
		{
			insertBatch(full);
		}
	}

	private void insertSqlBatch(PendingInsert[] inserts, SqlConnection cnxn) throws SQLException
	{
		// group the prepared statement
		Arrays.sort(inserts, PendingInsert.tableParamsComparator);

		String lastTable = "";
		SqlParam[][] lastInsertParams = null;
		PreparedStatement stmt = null;
		try
		{
			for (PendingInsert insert : inserts)
			{
				if (!insert.table.equals(lastTable))
				{
					lastTable = insert.table;
					if (stmt != null)
					{
						stmt.executeBatch();
						cnxn.release(stmt);
					}
					lastInsertParams = insert.params;
					cnxn.wide(lastInsertParams);
					stmt = cnxn.getInsertStatement(insert.table);
				}
				else if (insert.params != lastInsertParams)
				{
					lastInsertParams = insert.params;
					cnxn.wide(lastInsertParams);
				}

				cnxn.setParameters(stmt, insert.txn, cnxn.params);
				stmt.addBatch();
			}
			if (stmt != null)
			{
				stmt.executeBatch();
			}
		}
		finally
		{
			// Releases the last statement even when executeBatch throws; earlier statements were
			// released when the table changed.
			if (stmt != null)
			{
				cnxn.release(stmt);
			}
		}
	}

	void insertBatch(PendingInsert[] inserts)
	{
		try
		{
			while (true)
			{
				SqlConnection cnxn = connect();
				try
				{
					// WIDE rows use JDBC statement batching; other insert types write row by row.
					// Either way one commit covers the whole array.
					if (insertType == InsertType.WIDE)
					{
						insertSqlBatch(inserts, cnxn);
					}
					else
					{
						for (PendingInsert insert : inserts)
						{
							insert.insert(cnxn);
						}
					}
					cnxn.commit();
				}
				catch (SQLException e)
				{
					if (cnxn.isClosed())
					{
						// assume connection was closed when the SQLRecoverableException was thrown
						continue;
					}
					if (e instanceof SQLRecoverableException)
					{
						// don't know why the connection was discarded so close to be safe
						cnxn.close();
						continue;
					}

					logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
					throw new RuntimeException("", e);
				}
				finally
				{
					release(cnxn);
				}
				break;
			}
		}
		catch (UnavailableException ex)
		{
			logger.debug("database connectivity lost, putting pending batch inserts back", ex);
			batch.addToFront(inserts);
		}
	}

	public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType)
	{
		// Zero or less inserts immediately on the calling thread; any other size queues the row.
		if (batchSize <= 0)
		{
			insertNow(table, txn, paramsBySegmentType);
		}
		else
		{
			insertBatch(table, txn, paramsBySegmentType);
		}
	}

	public SqlConnection connect()
	{
		SqlConnection connection = connectionPool.next();
		// Cleared on each borrow so release only rolls back work done during this borrow.
		connection.locksOrChangesPending = false;
		return connection;
	}

	public void release(SqlConnection cnxn)
	{
		// Uncommitted work is rolled back before the connection is reused; if rollback fails the
		// connection is closed, so the check below discards it instead of recycling it.
		if (cnxn.locksOrChangesPending)
		{
			try
			{
				cnxn.rollback();
			}
			catch (SQLException e)
			{
				// silently discard
				cnxn.close();
			}
		}

		if (cnxn.isClosed())
		{
			// just discard
			connectionPool.discard(cnxn);
			logger.debug("connection " + cnxn + "discarded (closed)");
		}
		else
		{
			assert !cnxn.locksOrChangesPending;
			connectionPool.recycle(cnxn);
		}
	}

	private Connection createSqlConnection() throws SQLException
	{
		return DriverManager.getConnection(connectionUrl, clientInfoProperties);
	}

	/**
	 * Called by the pool's create(); applies the autoCommit and isolation settings to each new
	 * connection, and turns every SQLException into UnavailableException.
	 */
	private SqlConnection createConnection()
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(this + " connecting");
			}
			Connection cnxn = createSqlConnection();
			cnxn.setAutoCommit(autoCommit);
			cnxn.setTransactionIsolation(isolationLevel);
			if (logger.isInfoEnabled())
			{
				logger.info(this + " connected");
			}
			return new SqlConnection(this, cnxn);
		}
		catch (SQLException e)
		{
			if (connectExceptionIsNonTransient(e))
			{
				// Only the thread that moves connected from true to false calls disable, so
				// concurrent failures start one monitor thread.
				if (connected.compareAndSet(true, false))
				{
					disable(e);
				}
			}
			throw new UnavailableException();
		}
	}

	/**
	 * Any database type counts SQLNonTransientConnectionException as non-transient; for ORACLE the
	 * listed vendor codes and an IOException root cause also count, and everything else is treated
	 * as transient.
	 */
	private boolean connectExceptionIsNonTransient(SQLException e)
	{
		if (e instanceof SQLNonTransientConnectionException)
		{
			return true;
		}
		if (type == DatabaseType.ORACLE)
		{
			if (e.getErrorCode() == 1034)
			{
				// Database Server is not available
				return true;
			}
			if (e.getErrorCode() == 1089)
			{
				// Database is shutting down
				return true;
			}
			if (e.getErrorCode() == 1033)
			{
				// Database initialization or shutdown in progress
				return true;
			}
			// e.g. IO Error: Software caused connection abort
			Throwable rootCause = Throwables.getRootCause(e);
			if (rootCause instanceof IOException)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells listeners that connectivity is lost, which also stops the batch commit schedule, then
	 * starts a daemon thread that reconnects outside the pool.
	 */
	private synchronized void disable(SQLException e)
	{
		logger.error(this + " DISABLED, connect failed", e);
		notifyListeners(false);
		connectFailureCount.incrementAndGet();
		Thread t = new Thread(name + " Connectivity Monitor")
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(connectivityPollMillis);
					}
					catch (InterruptedException e)
					{
						break;
					}

					try
					{
						// A raw connection proves the server is reachable; it is closed at once
						// and enable restores state, leaving the pool to open its own connections
						// later.
						Connection cnxn = createSqlConnection();
						cnxn.close();
						enable();
						break;
					}
					catch (SQLException e)
					{
						// Expected connect errors while the server is down are not logged, so an
						// outage does not log once per poll.
						if (!connectExceptionIsNonTransient(e) && !(e instanceof SQLRecoverableException))
						{
							logger.error("connect failed:", e);
						}
						// simply keep trying
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * True while the database is considered reachable; createConnection sets it false and enable
	 * sets it true, so each disable is matched by one enable.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);

	private synchronized void enable()
	{
		// The assertion relies on disable having set the flag false before it started the monitor
		// thread that calls this.
		boolean changed = connected.compareAndSet(false, true);
		assert changed;
		logger.info(this + " enabled, connectivity restored");
		notifyListeners(true);
	}

	/**
	 * Returns the count as locale-formatted text, e.g. 1234567 gives "1,234,567" under an English
	 * locale; a SQLException yields its text instead of being thrown.
	 */
	public String getRowCount(String table)
	{
		SqlConnection cnxn = connectionPool.next();
		try
		{
			long rowCount = cnxn.getRowCount(table);
			return NumberFormat.getIntegerInstance().format(rowCount);
		}
		catch (SQLException e)
		{
			return e.toString();
		}
		finally
		{
			release(cnxn);
		}
	}

	/**
	 * Thrown by createConnection on any connect failure and seen by callers of connect;
	 * insertBatch catches it to keep its rows.
	 */
	public static class UnavailableException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Synchronizes every access to the array-backed list, since callers' threads and the timer
	 * thread use it together.
	 */
	private final class Batch
	{
		/** GuardedBy("this") */
		private final FastList<PendingInsert> list;

		public Batch(PendingInsert[] array)
		{
			list = new FastList<>(array);
		}

		synchronized void addToFront(PendingInsert[] inserts)
		{
			list.addToFront(inserts);
		}

		synchronized PendingInsert[] drain()
		{
			return list.drain();
		}

		@CheckForNull
		synchronized PendingInsert[] addUntilFull(PendingInsert e)
		{
			list.add(e);
			return list.isFull() ? list.drain() : null;
		}
	}

	private class BatchCommitTask implements Runnable
	{
		private FutureTask<?> future;

		/**
		 * Cancels any earlier schedule first, so repeated connected notifications leave only one
		 * periodic flush running.
		 */
		synchronized void start()
		{
			stop();
			future = (FutureTask<?>) timerService.scheduleAtFixedRate(batchCommitTask, batchCommitIntervalNanos,
					batchCommitIntervalNanos, TimeUnit.NANOSECONDS);
		}

		synchronized void stop()
		{
			if (future != null)
			{
				// false lets a flush already in progress finish instead of interrupting its
				// database work.
				future.cancel(false);
				future = null;
			}
		}

		@Override
		public void run()
		{
			try
			{
				PendingInsert[] inserts = batch.drain();
				if (inserts != null)
				{
					insertBatch(inserts);
				}
			}
			catch (Throwable e)
			{
				// an escaping exception would cancel the scheduled task
				logger.error(e, e);
			}
		}
	}

	/**
	 * Get an instance of the database specific parameter class for the column supporting the type, lng or str.
	 */
	public SqlParam getParameter(ColumnInfo columnInfo, Field field)
	{
		// The database type chooses the concrete parameter class for the column and field.
		return type.createParameter(columnInfo, field);
	}

	public static interface Listener
	{
		public void databaseConnectivityChanged(boolean connected) throws SQLException;
	}

	/**
	 * With debug logging on and connectivity up, borrows a connection to log its metadata and
	 * recycles it straight to the pool.
	 */
	private void notifyListeners(boolean connected)
	{
		if (connected && logger.isDebugEnabled())
		{
			SqlConnection cnxn = connect();
			try
			{
				logger.debug(cnxn + "Connection Metadata:\n" + cnxn.getConnectionMetadata());
				logger.debug(cnxn + "Connection Properties:\n" + cnxn.getConnectionProperties());
			}
			finally
			{
				connectionPool.recycle(cnxn);
			}
		}
		// read the array once, addListener may replace it
		Listener[] current = this.listeners;
		// first notify all but thread pool actions
		for (Listener x : current)
		{
			if (!(x instanceof ThreadPoolAction))
			{
				notifyListener(x, connected);
			}
		}
		if (batchCommitTask != null)
		{
			if (connected)
			{
				batchCommitTask.start();
			}
			else
			{
				batchCommitTask.stop();
			}
		}

		for (Listener x : current)
		{
			if (x instanceof ThreadPoolAction)
			{
				notifyListener(x, connected);
			}
		}
	}

	private void notifyListener(Listener listener, boolean connected)
	{
		try
		{
			// Each listener's failure is logged and does not stop the others from being notified.
			listener.databaseConnectivityChanged(connected);
		}
		catch (Throwable e)
		{
			logger.error("An error occured executing the listener callback", e);
		}
	}

	public synchronized void addListener(Listener listener)
	{
		// Duplicates are detected with equals and ignored, so one listener is never notified twice
		// per change.
		if (Arrays.asList(this.listeners).contains(listener))
		{
			return;
		}
		Listener[] grown = Arrays.copyOf(this.listeners, this.listeners.length + 1);
		grown[this.listeners.length] = listener;
		this.listeners = grown;
		{
			// A new listener is told the current state at once.
			notifyListener(listener, connected.get());
		}
	}

	public synchronized void removeListener(Listener listener)
	{
		// Removes only the first equal entry; an absent listener leaves the contents unchanged,
		// but a new array is still published.
		ArrayList<Listener> kept = new ArrayList<Listener>(Arrays.asList(this.listeners));
		kept.remove(listener);
		this.listeners = kept.toArray(new Listener[kept.size()]);
	}
}
