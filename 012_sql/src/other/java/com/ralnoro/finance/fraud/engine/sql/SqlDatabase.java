/*
 * Gives one SQL database connectivity endpoint used for inserting transactions. A connection pool,
 * built by init, hands out SqlConnection objects, which are created through DriverManager with
 * credentials loaded into client-info properties. Inserts either run immediately with retries or
 * are buffered per table in Batch and flushed when a buffer fills or when BatchCommitTask fires at
 * a fixed rate. A failure classed as non-transient in createConnection flips the shared connected
 * flag and starts a monitor thread that re-enables the database once a connection succeeds.
 * Listeners hear every connectivity change, and the batch timer is started or stopped with it.
 */
package com.ralnoro.finance.fraud.engine.sql;

import com.google.common.base.Throwables;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.ThreadPoolAction;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * generic sql database connectivity
 */
public class SqlDatabase implements Shutdownable, Stat.Visitable {
    // user and password
    public static final String UID = "user";
    public static final String PWD = "password";

    static final Logger logger = Logger.getLogger(SqlDatabase.class);

    /**
     * Set to true only after init has finished, whether init ran inline or was deferred until OSE
     * initialization completed.
     */
    private volatile boolean started;
    /**
     * Makes start idempotent: only the first caller that flips it from false to true schedules or
     * runs init.
     */
    private final AtomicBoolean startPending = new AtomicBoolean();
    public final String connectionUrl;
    public final DatabaseType type;
    /**
     * Pool sizing values are read once, when init builds the pool, so changing them after start
     * has no effect.
     */
    private int connectionPoolInitialSize = 2;
    private String driver;
    private int connectionPoolCapacity = 100;
    private boolean connectionPoolFairLock = false;
    private int connectionPoolConcurrencyLevel = 4;
    private Properties clientInfoProperties = new Properties();
    private boolean autoCommit = true;
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    private String defaultSchema;
    /**
     * Package-visible so that code outside this class in the package can read these values;
     * nothing in this class reads preparedStatementCacheLimit.
     */
    int preparedStatementCacheLimit = 100;
    InsertType insertType = InsertType.WIDE;
    /**
     * Zero means every insert runs immediately; a positive value is the capacity of each per-table
     * buffer and also forces autoCommit off in init.
     */
    private int batchSize = 100;
    private ScheduledThreadPoolExecutor timerService;
    /**
     * Default flush period of one second, held in nanoseconds because BatchCommitTask schedules
     * with TimeUnit.NANOSECONDS.
     */
    private long batchCommitIntervalNanos = TimeUnit.SECONDS.toNanos(1);
    private int batchCoreThreadPoolSize = 10;
    /**
     * Sleep between reconnection attempts made by the connectivity monitor thread that disable
     * starts.
     */
    int connectivityPollMillis = 1000;
    private Pool<SqlConnection> connectionPool;
    private Batch batch;
    private BatchCommitTask batchCommitTask;
    private String name;
    private OmrHelper.Credential credentials;
    private boolean timeUsesSasEpoch;
    private Action insertFailedAction;

    /**
     * Copy-on-write array: addListener replaces it with a longer copy, so notifyListeners can
     * iterate a snapshot without locking.
     */
    private Listener listeners[] = new Listener[0];
    /**
     * Flipped from true to false only by createConnection on a non-transient failure, and from
     * false to true only by enable, so each outage triggers disable once.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    public ByteArrayFactory payloadFactory = new ByteArrayFactory();

    /**
     * Named after the connection URL here, then renamed after the default schema once init has
     * validated it.
     */
    final ElapsedTimeStats commitStats;
    final ElapsedTimeStats rollbackStats;
    final ElapsedTimeStats connectStats;
    final ElapsedTimeStats connectionWaitStats;

    public SqlDatabase(String connectionUrl) {
        this.connectionUrl = connectionUrl.trim();
        this.name = this.connectionUrl;

        // The database type is the second colon-separated token, upper-cased: for
        // "jdbc:oracle:thin:..." the token is "oracle", giving DatabaseType.ORACLE. A URL with no
        // colon fails here with ArrayIndexOutOfBoundsException, and an unknown token fails in
        // valueOf with IllegalArgumentException.
        String s = this.connectionUrl.split(":")[1];
        s = s.toUpperCase();
        this.type = DatabaseType.valueOf(s);
        // The driver and the epoch flag start from the type's defaults; setDriver and
        // setTimeUsesSasEpoch can override them before start.
        this.driver = this.type.defaultDriver;
        this.timeUsesSasEpoch = type.timeUsesSasEpoch;
        commitStats = new ElapsedTimeStats(this.connectionUrl + " Commit");
        rollbackStats = new ElapsedTimeStats(this.connectionUrl + " Rollback");
        connectStats = new ElapsedTimeStats(this.connectionUrl + " Connect");
        connectionWaitStats = new ElapsedTimeStats(this.connectionUrl + " Connection Wait");
    }

    /**
     * Only read when init creates the timer service, and only when batching is enabled.
     */
    public void setBatchCoreThreadPoolSize(final int sz) {
        this.batchCoreThreadPoolSize = sz;
    }

    public void setCredentials(final OmrHelper.Credential credentials) {
        this.credentials = credentials;
    }

    public void setTimeUsesSasEpoch(boolean enabled) {
        this.timeUsesSasEpoch = enabled;
    }

    public boolean timeUsesSasEpoch() {
        return this.timeUsesSasEpoch;
    }

    /**
     * Delegates to getDefaultSchema, so init fails with ConfigurationException when no schema was
     * set and no explicit name was given.
     */
    private String composeDefaultName() {
        return getDefaultSchema();
    }

    public void setBatchCommitIntervalMillis(final long millis) {
        // For example, 250 ms becomes 250,000,000 ns for the fixed-rate schedule.
        this.batchCommitIntervalNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public void setBatchSize(final int sz) {
        this.batchSize = sz;
    }

    public void setInitialConnectionCount(int cnt) {
        this.connectionPoolInitialSize = cnt;
    }

    /**
     * Trimmed so that whitespace in configuration values does not break driver loading.
     */
    public void setDriver(String driver) {
        this.driver = driver.trim();
    }

    public void setInsertType(InsertType type) {
        this.insertType = type;
    }

    /**
     * Read by the monitor thread on each loop pass, so a change affects a monitor that is already
     * running.
     */
    public void setConnectivityMonitorPollIntervalMillis(int millis) {
        this.connectivityPollMillis = millis;
    }

    public void setPreparedStatementCacheLimit(int limit) {
        this.preparedStatementCacheLimit = limit;
    }

    public void setDefaultSchema(String schema) {
        this.defaultSchema = schema.trim();
    }

    /**
     * Throws instead of returning null, so every caller, including schema validation and default
     * naming, requires the schema to be configured.
     */
    public String getDefaultSchema() {
        if (defaultSchema == null) {
            throw new ConfigurationException("default schema is not set");
        }
        return defaultSchema;
    }

    public Properties getClientInfoProperties() {
        return clientInfoProperties;
    }

    /**
     * The properties object is used as it is: init later adds the user and password entries to it,
     * and every connection is opened with it.
     */
    public void setClientInfoProperties(Properties clientInfo) {
        this.clientInfoProperties = clientInfo;
    }

    public void setConnectionPoolCapacity(int connectionPoolCapacity) {
        this.connectionPoolCapacity = connectionPoolCapacity;
    }

    public void setConnectionPoolFairLock(boolean connectionPoolFairLock) {
        this.connectionPoolFairLock = connectionPoolFairLock;
    }

    public void setConnectionPoolConcurrencyLevel(int connectionPoolConcurrencyLevel) {
        this.connectionPoolConcurrencyLevel = connectionPoolConcurrencyLevel;
    }

    /**
     * Ignored when batchSize is positive, because init then forces autoCommit to false so that
     * batch inserts commit explicitly.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Applied to every new physical connection in createConnection.
     */
    public void setIsolationLevel(int isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * With a context, init is deferred to the OSE initializationComplete callback and the
     * insert-failed action is started first; without one, init runs in this thread before start
     * returns.
     */
    public synchronized void start(final ServerContext ctx) throws Exception {
        if (startPending.compareAndSet(false, true)) {
            if (ctx != null) {
                if (insertFailedAction != null) {
                    this.insertFailedAction.start(ctx);
                }
                ctx.ose.addListener(new OSE.Listener() {
                    @Override public void initializationComplete(OSE ose) {
                        init();
                        started = true;
                    }
                });
            } else {
                init();
                started = true;
            }
        }
    }

    /**
     * Must run before any connect or insert call, since it creates the pool, the batch buffers and
     * the timer that those calls use.
     */
    private void init() {
        // Reference comparison: name still holds the very URL string from the constructor only
        // when setName was never given another object, and only then is it replaced with the
        // schema name.
        if (this.name == this.connectionUrl) {
            this.name = composeDefaultName();
        }
        SqlUtils.loadDriver(driver, logger);

        // Fails fast before any connection attempt if no credentials were supplied.
        Configurations.ensureNotNull("credentials", this.credentials);

        // These entries travel to the driver in the Properties passed to
        // DriverManager.getConnection, so every pooled connection authenticates with them.
        clientInfoProperties.put(UID, credentials._username);
        clientInfoProperties.put(PWD, credentials._decodedPasswd);

        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(this).append(" Client Info Properties");
            // the password is kept out of the log
            Properties logged = (Properties) clientInfoProperties.clone();
            logged.remove(PWD);
            StringBuilders.append(sb, logged, "\n  ");
            logger.trace(sb);
        }

        if (batchSize > 0) {
            // Batched inserts are committed explicitly, once per flush, so connections must not
            // auto-commit each row.
            autoCommit = false;

            // An existing timer service is reused, so its thread count is fixed by whichever init
            // created it.
            if (timerService == null) {
                final NamedThreadFactory tf = new NamedThreadFactory(this.name + " Batch", false);
                this.timerService = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(batchCoreThreadPoolSize, tf);
            }

            // The commit task is created here but scheduled only when notifyListeners(true) runs
            // at the end of init.
            batch = new Batch();
            this.batchCommitTask = new BatchCommitTask();
        }

        // The pool calls create to open connections on demand, and createConnection turns driver
        // failures into UnavailableException.
        connectionPool = new Pool<SqlConnection>(connectionPoolCapacity, connectionPoolFairLock, connectionPoolConcurrencyLevel,
                connectionPoolInitialSize)
        {
            @Override
            protected SqlConnection create() {
                return SqlDatabase.this.createConnection();
            }
        };

        // Set before the pool starts so that a non-transient failure while opening the first
        // connections can flip it back and trigger disable exactly once.
        connected.set(true);
        connectionPool.start();
        // Borrows a real connection, so a bad URL, bad credentials or an empty schema stop init
        // here, before listeners hear that the database is connected.
        validateDefaultSchema();
        // The stats are renamed only once the schema is known to be valid.
        commitStats.setName(defaultSchema + " Commit");
        rollbackStats.setName(defaultSchema + " Rollback");
        connectStats.setName(defaultSchema + " Connect");
        connectionWaitStats.setName(defaultSchema + " Connection Wait");
        // Reports connectivity to listeners and starts the periodic batch flush.
        notifyListeners(true);
    }

    /**
     * Throws UnavailableException when the schema lists no tables or metadata access fails; the
     * connection is always returned to the pool.
     */
    private void validateDefaultSchema() {
        SqlConnection cnxn = connect();
        try (Statement stmt = cnxn.connection.createStatement()) {
            String s = this.getDefaultSchema();
            if (cnxn.getTables(s).isEmpty()) {
                throw new UnavailableException("The schema \"" + s + "\" has no tables!");
            }
        } catch (SQLException e) {
            throw new UnavailableException(e);
        } finally {
            this.release(cnxn);
        }
    }

    /**
     * Case-insensitive keys let callers look up a column regardless of how the database reports
     * its case.
     */
    public TreeMap<String, ColumnInfo> getColumnsByName(String tbl) throws SQLException {
        TreeMap<String, ColumnInfo> rv = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ColumnInfo col : getColumnInfo(tbl)) {
            rv.put(col.columnName, col);
        }
        return rv;
    }

    /**
     * Loops until metadata is read: a closed connection or a recoverable error leads to a retry
     * with a fresh pooled connection, and any other SQLException propagates.
     */
    public ArrayList<ColumnInfo> getColumnInfo(String table) throws SQLException {
        while (true) {
            SqlConnection cnxn = this.connect();
            try {
                return cnxn.getColumnInfo(table);
            } catch (SQLException e) {
                if (cnxn.isClosed()) {
                    // retry!
                } else if (isRecoverable(e)) {
                    cnxn.close();
                    // retry!
                } else {
                    throw e;
                }
            } finally {
                release(cnxn);
            }
        }
    }

    /**
     * Cancels the periodic flush, then runs one last flush on the calling thread before closing
     * the pool, so buffered inserts are attempted while connections still exist.
     */
    @Override public void shutdown() {
        if (batchCommitTask != null) {
            this.batchCommitTask.stop();
            this.batchCommitTask.run();
        }
        Services.shutdown(connectionPool);
        if (timerService != null) {
            this.timerService.shutdown();
        }
    }

    @Override public String toString() {
        return "[" + name + "]";
    }

    /**
     * Unbatched insert path: it retries on closed or recoverable failures, and otherwise logs the
     * full exception chain and rethrows it wrapped in a RuntimeException.
     */
    private void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType) {
        while (true) {
            SqlConnection cnxn = this.connect();
            try {
                insertNow(table, txn, paramsBySegmentType, cnxn);
            } catch (SQLException e) {
                if (cnxn.isClosed()) {
                    continue; // retry!
                } else if (isRecoverable(e)) {
                    cnxn.close();
                    continue; // retry!
                } else {
                    logger.error("INSERT failed:" + SqlUtils.toString(e, "\n"), e);
                    throw new RuntimeException("", e);
                }
            } finally {
                this.release(cnxn);
            }

            // Reached only when the insert succeeded; each retry path skips it with continue.
            break;
        }
    }

    /**
     * The configured InsertType decides how the SQL is built and executed on the given connection.
     */
    public void insertNow(String table, Transaction txn, SqlParam[][] paramsBySegmentType, SqlConnection cnxn) throws SQLException {
        this.insertType.insert(table, txn, paramsBySegmentType, cnxn);
    }

    /**
     * Adds the row to its table's buffer; when that buffer fills, the drained rows are inserted on
     * this caller's thread, and otherwise addUntilFull returns null and insertBatch returns at
     * once.
     */
    private void insertBatch(String table, Transaction txn, SqlParam[][] params) {
        PendingInsert insert = new PendingInsert(table, txn, params);
        PendingInsert[] inserts = batch.addUntilFull(insert);
        insertBatch(table, inserts);
    }

    /**
     * Groups consecutive inserts that share the same params array (compared by reference) into one
     * JDBC batch, switching to a new prepared statement whenever the array changes.
     */
    private static void insertSqlBatch(PendingInsert[] inserts, SqlConnection cnxn) throws SQLException {
        SqlParam[][] lastSqlParams = null;
        PreparedStatement stmt = null;
        try {
            for (PendingInsert insert : inserts) {
                // When the params change, the batch built so far is executed and its statement
                // returned before the connection prepares the next shape.
                if (lastSqlParams != insert.params) {
                    if (stmt != null) {
                        stmt.executeBatch();
                        cnxn.release(stmt);
                        stmt = null;
                    }
                    cnxn.wide(insert.params);
                    lastSqlParams = insert.params;
                    stmt = cnxn.getInsertStatement();
                }
                // Binds this transaction's values using the parameter list the connection prepared
                // in wide.
                cnxn.setParameters(stmt, insert.txn, cnxn.params);
                stmt.addBatch();
            }

            // Executes the final group; nothing is committed here, and the caller commits the
            // whole flush.
            stmt.executeBatch();
        } finally {
            cnxn.release(stmt);
        }
    }

    /**
     * Walks the getNextException chain recursively, so a recoverable exception anywhere in the
     * chain counts.
     */
    public static boolean isRecoverable(SQLException e) {
        if (e instanceof SQLRecoverableException) {
            return true;
        }

        e = e.getNextException();
        if (e != null) {
            return isRecoverable(e);
        }

        return false;
    }

    public void setInsertFailedAction(Action action) {
        this.insertFailedAction = action;
    }

    /**
     * Entries from size() up to currentCapacity() are pending, and size() is advanced after each
     * row, so a retry on a new connection resumes at the first row not yet handled instead of
     * repeating earlier ones.
     */
    private void insertOneAtATime(FastList<PendingInsert> inserts) {
        final int e = inserts.currentCapacity();

        retry:
        while (true) {
            SqlConnection cnxn = this.connect();
            try {
                // Each row commits by itself here, so one bad row cannot roll back the others; the
                // previous mode is restored in the finally.
                final boolean autoCommitSav = cnxn.connection.getAutoCommit();
                cnxn.connection.setAutoCommit(true);
                try {
                    // The loop writes its progress into the list itself, which lets insertBatch
                    // put back exactly the unfinished rows if a connection becomes unavailable.
                    for (int i = inserts.size(); i < e; inserts.setSize(++i)) {
                        final PendingInsert insert = inserts.get(i);
                        try {
                            insert.insert(cnxn);
                        } catch (SQLException x) {
                            // A recoverable error closes the connection, so the following isClosed
                            // check treats it like a dropped connection.
                            if (isRecoverable(x)) {
                                cnxn.close();
                            }
                            if (cnxn.isClosed()) {
                                // Jumps out without advancing the size, so the failing row is
                                // retried first on the next connection.
                                continue retry;
                            } else {
                                // A non-recoverable error on one row hands that row to the failure
                                // action and moves on to the next row.
                                executeInsertFailedAction(insert, x);
                            }
                        }
                    }
                    return;
                } finally {
                    cnxn.connection.setAutoCommit(autoCommitSav);
                }
            } catch (SQLException x) {
                if (cnxn.isClosed()) {
                    // retry!
                } else if (isRecoverable(x)) {
                    cnxn.close();
                    // retry!
                } else {
                    logger.error("", x);
                    // retry !
                }
            } finally {
                release(cnxn);
            }
        }
    }

    /**
     * Records the cause on server transactions, then runs the configured action; errors thrown by
     * the action are logged and not propagated, and without an action the failure is only logged.
     */
    private void executeInsertFailedAction(final PendingInsert insert, Throwable t) {
        if (this.insertFailedAction != null) {
            if (insert.txn instanceof ServerTransaction) {
                ((ServerTransaction)insert.txn).failureReason = t;
            }
            try {
                insertFailedAction.execute(insert.txn);
            } catch (Throwable tt) {
                logger.error("Error executing the insertFailedAction", tt);
            }
        } else {
            logger.error("INSERT failed", t);
        }
    }

    /**
     * Inserts a drained buffer in one transaction, falling back to row-by-row inserts when the
     * batch fails for a reason that is not recoverable.
     */
    void insertBatch(String table, PendingInsert[] inserts) {
        if (inserts == null || inserts.length == 0) {
            return;
        }

        FastList<PendingInsert> list = null;
        try {
            while (true) {
                SqlConnection cnxn = this.connect();
                try {
                    // A JDBC batch is used only for WIDE inserts of more than one row; otherwise
                    // each row is inserted separately on the same connection before the single
                    // commit.
                    if (this.insertType == InsertType.WIDE && inserts.length > 1) {
                        insertSqlBatch(inserts, cnxn);
                    } else {
                        for (PendingInsert insert : inserts) {
                            insert.insert(cnxn);
                        }
                    }
                    cnxn.commit();

                    return;
                } catch (SQLException e) {
                    if (cnxn.isClosed()) {
                        // retry!
                    } else if (isRecoverable(e)) {
                        cnxn.close();
                        // retry!
                    } else {
                        // The rollback discards the partial batch, so the slow path inserts every
                        // row again with auto-commit.
                        logger.warn("Inserting " + inserts.length + " records one at time (slow). The batch insert to " + table + " failed:" + SqlUtils.toString(e));
                        cnxn.rollback();
                        list = new FastList<>(inserts);
                        insertOneAtATime(list);
                        return;
                    }
                } finally {
                    release(cnxn);
                }
            }
        } catch (UnavailableException e) {
            if (list == null) {
                list = new FastList<>(inserts);
            }
            batch.putBack(list);
        }
    }

    /**
     * Entry point for callers: a batch size of zero inserts immediately, and any other value goes
     * through the per-table buffers.
     */
    public void insert(String table, Transaction txn, SqlParam[][] paramsBySegmentType) {
        if (batchSize == 0) {
            insertNow(table, txn, paramsBySegmentType);
        } else {
            insertBatch(table, txn, paramsBySegmentType);
        }
    }

    /**
     * Blocks on the pool and records the wait time; if the pool must open a connection and fails,
     * the UnavailableException from createConnection propagates.
     */
    public SqlConnection connect() {
        long t = connectionWaitStats.nanoTime();
        SqlConnection rv = this.connectionPool.next();
        connectionWaitStats.addElapsedTime(t);
        // Cleared on every borrow so that release rolls back any work that was not marked
        // committed.
        rv.committed = false;
        if (logger.isTraceEnabled()) {
            logger.trace("Borrowed connection " + rv);
        }
        return rv;
    }

    /**
     * Closed connections are discarded from the pool, and open ones are rolled back unless marked
     * committed and then recycled, so no borrower sees another borrower's uncommitted changes.
     */
    public void release(SqlConnection cnxn) {
        if (cnxn.isClosed()) {
            this.connectionPool.discard(cnxn);
            logger.debug("connection " + cnxn + "discarded (closed)");
        } else {
            if (!cnxn.committed) { // roll back uncommitted work
                cnxn.rollback();
            }
            this.connectionPool.recycle(cnxn);
        }
    }

    private Connection createSqlConnection() throws SQLException {
        return DriverManager.getConnection(connectionUrl, this.clientInfoProperties);
    }

    /**
     * Opens a physical connection, applies the auto-commit and isolation settings, and wraps it;
     * every SQLException becomes UnavailableException.
     */
    private SqlConnection createConnection() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(this + " connecting");
            }
            final long t = this.connectStats.nanoTime();
            Connection cnxn = createSqlConnection();
            try {
                cnxn.setAutoCommit(autoCommit);
                cnxn.setTransactionIsolation(isolationLevel);
            } catch (SQLException e) {
                // A connection that could not be configured is closed before the error is
                // rethrown, and any close failure is attached as suppressed.
                try {
                    cnxn.close();
                } catch (SQLException x) {
                    e.addSuppressed(x);
                }
                throw e;
            }
            SqlConnection rv = new SqlConnection(this, cnxn);
            if (logger.isInfoEnabled()) {
                logger.info(this + " connected " + rv);
            }
            this.connectStats.addElapsedTime(t);

            return rv;
        } catch (SQLException e) {
            this.connectStats.error(e);
            if (this.connectExceptionIsNonTransient(e)) {
                // Only the caller that flips connected from true to false runs disable, so
                // concurrent failures start one monitor.
                if (connected.compareAndSet(true, false)) {
                    disable(e);
                }
            }
            throw new UnavailableException(e);
        }
    }

    /**
     * SQLNonTransientConnectionException always counts; for ORACLE, three specific vendor error
     * codes or an IOException as the root cause also count.
     */
    private boolean connectExceptionIsNonTransient(SQLException e) {
        if (e instanceof SQLNonTransientConnectionException) {
            return true;
        }
        if (this.type == DatabaseType.ORACLE) {
            if (e.getErrorCode() == 1034) {
                return true;
            }
            if (e.getErrorCode() == 1089) {
                return true;
            }
            if (e.getErrorCode() == 1033) {
                return true;
            }
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells listeners the database is down, which also stops the batch timer, and starts a daemon
     * thread that polls until a test connection succeeds.
     */
    private synchronized void disable(SQLException e) {
        logger.error(this + " DISABLED, connect failed", e);
        notifyListeners(false);

        Thread t = new Thread(this.name + " Connectivity Monitor") {
            @Override public void run() {
                while (true) {
                    try {
                        // An interrupt during the sleep ends the monitor without re-enabling the
                        // database.
                        Thread.sleep(SqlDatabase.this.connectivityPollMillis);
                    } catch (InterruptedException e) {
                        break;
                    }
                    try {
                        // A bare test connection is opened and closed at once; it is not added to
                        // the pool.
                        Connection cnxn = SqlDatabase.this.createSqlConnection();
                        cnxn.close();
                        SqlDatabase.this.enable();
                        break;
                    } catch (SQLException e) {
                        // Expected outage errors are retried quietly, while other errors are
                        // logged and still retried.
                        if (SqlDatabase.this.connectExceptionIsNonTransient(e) || isRecoverable(e)) {
                            // keep trying
                        } else {
                            logger.error("connect failed:", e);
                        }
                    }
                }
            }
        };
        // Daemon, so a monitor that is still polling does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Restores the flag that createConnection cleared, then notifies listeners, which restarts the
     * batch timer.
     */
    private synchronized void enable() {
        boolean b = connected.compareAndSet(false, true);
        assert b;
        logger.info(this + " enabled, connectivity restored");
        notifyListeners(true);
    }

    /**
     * Periodic flusher: on each run it drains every table's buffer and inserts the rows, whether
     * or not the buffer is full.
     */
    private class BatchCommitTask implements Runnable {
        private FutureTask<?> future;

        /**
         * Cancels any earlier schedule first, so repeated connectivity notices never leave two
         * schedules running.
         */
        synchronized void start() {
            stop();
            this.future = (FutureTask<?>)SqlDatabase.this.timerService.scheduleAtFixedRate(SqlDatabase.this.batchCommitTask,
                                                                                           batchCommitIntervalNanos, batchCommitIntervalNanos, TimeUnit.NANOSECONDS);
        }

        synchronized void stop() {
            if (this.future != null) {
                // Passing false lets a flush that is already running finish.
                this.future.cancel(false);
                this.future = null;
            }
        }

        /**
         * Also called directly by shutdown for a final flush after the schedule is cancelled.
         */
        @Override public void run() {
            try {
                for (FastList<PendingInsert> list : batch.insertsByTable.values()) {
                    final PendingInsert[] inserts;
                    // Draining under the list's lock keeps it consistent with addUntilFull and
                    // putBack, which hold the same lock.
                    synchronized (list) {
                        inserts = list.drain();
                    }
                    if (inserts != null) {
                        // All entries in a table's list share that table, so the first entry names
                        // it.
                        insertBatch(inserts[0].table, inserts);
                    }
                }
            } catch (Throwable e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Per-table insert buffers, each a FastList whose capacity equals batchSize.
     */
    private final class Batch {
        final ConcurrentHashMap<String, FastList<PendingInsert>> insertsByTable = new ConcurrentHashMap<>(256);

        public Batch() {}

        /**
         * putIfAbsent settles a race between two threads creating the same table's buffer: the
         * loser uses the winner's list.
         */
        private FastList<PendingInsert> get(String tableNm) {
            FastList<PendingInsert> rv = insertsByTable.get(tableNm);
            if (rv == null) {
                rv = new FastList<PendingInsert>(new PendingInsert[batchSize]);
                FastList<PendingInsert> prev = insertsByTable.putIfAbsent(tableNm, rv);
                if (prev != null) {
                    rv = prev;
                }
            }
            return rv;
        }

        /**
         * Returns the drained rows when this add fills the buffer, and null otherwise.
         */
        @CheckForNull
        PendingInsert[] addUntilFull(PendingInsert e) {
            final FastList<PendingInsert> inserts = this.get(e.table);
            PendingInsert[] inserts1;
            synchronized (inserts) {
                inserts.add(e);
                inserts1 = inserts.isFull() ? inserts.drain() : null;
            }
            return inserts1;
        }

        /**
         * Re-queues the pending rows, from size() up to currentCapacity(), into the buffer of the
         * first pending row's table; a list with no pending rows adds nothing.
         */
        void putBack(FastList<PendingInsert> funnyList) {
            int i = funnyList.size();
            final int e = funnyList.currentCapacity();
            if (i < e) {
                // For example, with size 3 and capacity 10, rows 3 through 9 are re-added, seven
                // in all.
                logger.info("putting back " + (e - i) + " transactions for insert");
                PendingInsert insert = funnyList.get(i);
                final FastList<PendingInsert> inserts = this.get(insert.table);
                synchronized (inserts) {
                    while (true) {
                        inserts.add(insert);
                        if (++i >= e) {
                            return;
                        } else {
                            insert = funnyList.get(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * The database type builds the parameter that binds the field to this column.
     */
    public SqlParam getParameter(ColumnInfo columnInfo, final Field field) {
        return this.type.createParameter(columnInfo, field);
    }

    /**
     * Non-thread-pool listeners are told first, then the batch timer is started or stopped, and
     * ThreadPoolAction.DatabaseListener instances are told last.
     */
    private void notifyListeners(final boolean connected) {
        final Listener[] xx = this.listeners;
        for (final Listener x : xx) {
            if (!(x instanceof ThreadPoolAction.DatabaseListener)) {
                notifyListener(x, connected);
            }
        }

        if (this.batchCommitTask != null) {
            if (connected) {
                this.batchCommitTask.start();
            } else {
                this.batchCommitTask.stop();
            }
        }

        for (final Listener x : xx) {
            if (x instanceof ThreadPoolAction.DatabaseListener) { // thread pool listeners are notified last
                notifyListener(x, connected);
            }
        }
    }

    /**
     * A listener that throws is logged and does not stop the other listeners from being notified.
     */
    private static void notifyListener(Listener listener, boolean connected) {
        try {
            listener.databaseConnectivityChanged(connected);
        } catch (Throwable e) {
            logger.error("An error occured executing the listener callback", e);
        }
    }

    /**
     * Listeners are meant to be registered before start; duplicates, by equals, are ignored.
     */
    public synchronized void addListener(Listener listener) {
        assert !started;

        if (Arrays.asList(this.listeners).contains(listener)) {
            return;
        }
        // A new array is built rather than the old one changed, so a notification in progress
        // keeps iterating its own snapshot.
        Listener[] x = Arrays.copyOf(this.listeners, this.listeners.length + 1);
        x[this.listeners.length] = listener;
        this.listeners = x;
        // The new listener hears the current connectivity state right away.
        notifyListener(listener, this.connected.get());
    }

    /**
     * Called with true when the database becomes usable and with false when a non-transient
     * connect failure disables it.
     */
    public static interface Listener {
        void databaseConnectivityChanged(boolean connected) throws SQLException;
    }

    /**
     * Unchecked signal that the database cannot be reached or its schema failed validation;
     * insertBatch catches it to re-queue pending rows.
     */
    public static class UnavailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        UnavailableException(Throwable cause) {
            super(cause);
        }

        UnavailableException(String msg) {
            super(msg);
        }

        public UnavailableException() {
            super();
        }

    }

    /**
     * Exposes the rollback, commit, connection-wait and connect timing stats to a stats visitor.
     */
    @Override public void accept(Stat.Visitor visitor) {
        visitor.visit(rollbackStats);
        visitor.visit(commitStats);
        visitor.visit(connectionWaitStats);
        visitor.visit(connectStats);
    }
}
