package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;

/**
 * The engine's metadata from the system of record database, as one view that is replaced as a
 * whole when the metadata is loaded again.
 */
public class MetadataService implements Shutdownable, Stat.Visitable {
    public final SqlDatabase database;
    private final MultiOrg.Factory multiOrgFactory;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile View view = new View(new MultiOrg[0]);

    public interface Listener {
        void metadataChanged(View view) throws SQLException;
    }

    /** The metadata loaded at one time. */
    public static class View {
        private final MultiOrg[] multiOrgsByName;

        View(final MultiOrg[] multiOrgsByName) {
            this.multiOrgsByName = multiOrgsByName;
        }

        @CheckForNull
        public MultiOrg getMultiOrg(final CharSequence name) {
            return SASMetadata.find(multiOrgsByName, name);
        }
    }

    @ConstructorProperties("database")
    public MetadataService(final SqlDatabase database) {
        this.database = database;
        this.multiOrgFactory = new MultiOrg.Factory(database);
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public View getView() {
        return view;
    }

    public void start(final ServerContext ctx) throws SQLException {
        database.start();
        reload();
    }

    /** Loads the metadata and tells the listeners. */
    public void reload() throws SQLException {
        final SqlConnection cnxn = database.connect();
        try {
            view = new View(multiOrgFactory.getMultiOrgsByName(cnxn));
        } finally {
            database.release(cnxn);
        }
        for (final Listener l : listeners) l.metadataChanged(view);
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        multiOrgFactory.accept(visitor);
    }

    @Override
    public void shutdown() {
        database.shutdown();
    }
}
