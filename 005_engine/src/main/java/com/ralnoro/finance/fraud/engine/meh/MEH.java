package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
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
public abstract class MEH implements Shutdownable, Stat.Visitable {
    protected final Logger logger = Logger.getLogger(getClass());
    public final MEHDatabase database;
    protected MEHConfig config;
    /** In-memory segments, or null without a local cache. */
    public MEHCache cache;
    /** Why the history is switched off, null while it works. */
    protected final AtomicReference<String> disabledReason = new AtomicReference<String>();
    private Pool<MEHConnection> pool;

    protected MEH(final MEHDatabase database, final MEHConfig config) {
        this.database = database;
        this.config = config;
        if (config.localCacheEnabled) cache = new MEHCache();
    }

    public MEHConfig getConfig() {
        return config;
    }

    public void start(final ServerContext ctx) throws Exception {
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
        return pool.next();
    }

    void release(final MEHConnection cnxn) {
        pool.recycle(cnxn);
    }

    /** Reads the transaction's segments, keeping the connection on the transaction. */
    public void fetch(final ServerTransaction txn) {
        final MEHConnection cnxn = getConnection();
        txn.meh = cnxn;
        cnxn.fetch(txn);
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
    }

    @Override
    public void shutdown() {
        Services.shutdown(pool);
    }
}
