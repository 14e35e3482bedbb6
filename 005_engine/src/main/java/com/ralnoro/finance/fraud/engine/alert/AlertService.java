package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

/**
 * Raises and updates alerts in the alert tables, by the metadata of one view. A new view brings
 * a new service.
 */
public class AlertService implements Shutdownable, Stat.Visitable {
    public final SqlDatabase database;
    public final MetadataService.View metadataView;

    public AlertService(final SqlDatabase database, final MetadataService.View view, final AlertService previous) {
        this.database = database;
        this.metadataView = view;
    }

    public void start(final ServerContext ctx) {
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
    }

    @Override
    public void shutdown() {
    }
}
