package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * The message entity history: per entity, the segments the models keep between transactions.
 * fetch takes a connection for the transaction and reads its segments; store writes them back
 * and hands the connection back.
 */
public abstract class MEH<C extends MEHConnection, F extends MEHConfig> implements Shutdownable, Stat.Visitable {
    protected final Logger logger = Logger.getLogger(getClass());
    public final MEHDatabase database;
    public F config;
    /** In-memory segments and entity locks, or null without a local cache or lock. */
    public MEHCache cache;
    /** How a local cache or lock writes to the store. */
    public final CacheConfig cacheConfig = new CacheConfig();
    /** Why the history is switched off, null while it works. */
    protected final AtomicReference<String> disabledReason = new AtomicReference<String>();
    protected final Stats stats;
    private Pool<MEHConnection> pool;

    /** Times of the history's fetches and stores. */
    public static class Stats {
        public final ElapsedTimeStats fetch = new ElapsedTimeStats("Run.MEH.Fetch", "Elapsed times and error count for fetching MEH records.");
    }

    /** Settings of a local cache or lock: its list of pending writes, and how often they are written. */
    public static class CacheConfig {
        public int pendingListInitialCapacity = 1000;
        public long commitIntervalMillis = 1000;

        public void setPendingListInitialCapacity(final int capacity) {
            pendingListInitialCapacity = capacity;
        }

        public void setCommitIntervalMillis(final long millis) {
            commitIntervalMillis = millis;
        }
    }

    protected MEH(final MEHDatabase database, final F config) {
        this(database, config, new Stats());
    }

    protected MEH(final MEHDatabase database, final F config, final Stats stats) {
        this.database = database;
        this.config = config;
        this.stats = stats;
    }

    public F getConfig() {
        return config;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public void start(final ServerContext ctx) throws Exception {
        if ((config.localCacheEnabled || config.localLockEnabled) && cache == null) cache = new MEHCache();
        pool = constructPool();
        pool.start();
    }

    protected abstract MEHConnection createConnection();

    protected Pool<MEHConnection> constructPool() {
        return new Pool<MEHConnection>(Integer.MAX_VALUE, false, 1, 0) {
            @Override
            protected MEHConnection create() {
                return createConnection();
            }
        };
    }

    public MEHConnection getConnection() {
        final String reason = disabledReason.get();
        if (reason != null) throw new MEHConnectException(reason);
        return pool.next();
    }

    void release(final MEHConnection cnxn) {
        if (cnxn.isShutdown()) pool.discard(cnxn); else pool.recycle(cnxn);
    }

    /** Reads the transaction's segments, keeping the connection on the transaction. */
    public void fetch(final ServerTransaction txn) {
        final long t = stats.fetch.nanoTime();
        final MEHConnection cnxn = getConnection();
        txn.meh = cnxn;
        try {
            cnxn.fetch(txn);
            stats.fetch.addElapsedTime(t);
        } catch (RuntimeException | Error e) {
            stats.fetch.error(e);
            txn.meh = null;
            cnxn.release();
            throw e;
        }
    }

    /** Writes the transaction's segments and releases its connection. */
    public void store(final ServerTransaction txn) {
        final MEHConnection cnxn = txn.meh;
        if (cnxn == null) return;
        try {
            cnxn.store(txn);
        } finally {
            txn.meh = null;
            cnxn.release();
        }
    }

    /** Row counts of the tables. */
    public TableStats[] fetchStats() {
        final TableStats[] rv = new TableStats[database.tables.length];
        for (int t = 0; t < rv.length; t++) rv[t] = new TableStats(database.tables[t]);
        return rv;
    }

    public void exportMEHData(final String directory) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot export");
    }

    public void importMEHData(final String directory) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot import");
    }

    public int purgeMEH(final String arguments) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot purge");
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        visitor.visit(stats.fetch);
    }

    @Override
    public void shutdown() {
        Services.shutdown(pool);
    }
}
