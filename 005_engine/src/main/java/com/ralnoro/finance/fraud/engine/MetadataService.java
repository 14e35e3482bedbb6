/*
 * Loads the engine's metadata from the database over one connection and publishes it as a View
 * held in a volatile field. start must run first: it takes the message API encoding from the
 * context, builds the alert type factory with it, starts the database and does the first reload.
 * Each reload builds a complete new View, swaps it in, then calls every listener with it; a
 * listener added later gets the current View at once. Rule builds not preloaded are fetched on
 * demand and cached in that View.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.CallResult;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueCallResultInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.TransactionDefinition;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * The engine's metadata from the system of record database, as one view that is replaced as a
 * whole when the metadata is loaded again.
 */
public class MetadataService implements Shutdownable, Stat.Visitable {
    private static final Logger logger = Logger.getLogger(MetadataService.class);

    public final SqlDatabase database;
    private final MultiOrg.Factory multiOrgFactory;
    private final CallResult.Factory callResultFactory;
    private final QueueCallResultInfo.Factory queueCallResultFactory;
    private final QueueInfo.Factory queueFactory;
    private final TransactionDefinition.Factory transactionDefinitionFactory;
    private final RuleInfo.Factory ruleFactory;
    private AlertType.Factory alertTypeFactory;
    private MessageAPIEncoding apie;
    /**
     * Copy-on-write, so reload can iterate while listeners are added from other threads.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile View view;

    public interface Listener {
        void metadataChanged(View view) throws SQLException;
    }

    /** The alert queues, as loaded at one time. */
    public static class QueueData {
        public final Map<Long, QueueInfo> queues;
        public final long loadMilliTime;

        public QueueData(final Map<Long, QueueInfo> queues, final long loadMilliTime) {
            this.queues = queues;
            this.loadMilliTime = loadMilliTime;
        }
    }

    /** The metadata loaded at one time. */
    public class View {
        private final MultiOrg[] multiOrgsByName;
        public final AlertType[] alertTypes;
        public final QueueData queueData;
        public final HashMap<String, TransactionDefinition> transactionDefinitions;
        /**
         * Concurrent because getRuleBuild can fill it from several callers after the View is
         * published.
         */
        private final Map<Long, RuleBuild> ruleBuilds = new ConcurrentHashMap<Long, RuleBuild>();
        @CheckForNull
        private final Field rrfBuildNum;

        View(final MultiOrg[] multiOrgsByName, final AlertType[] alertTypes, final QueueData queueData,
             final HashMap<String, TransactionDefinition> transactionDefinitions, final Field rrfBuildNum) {
            this.multiOrgsByName = multiOrgsByName;
            this.alertTypes = alertTypes;
            this.queueData = queueData;
            this.transactionDefinitions = transactionDefinitions;
            this.rrfBuildNum = rrfBuildNum;
        }

        @CheckForNull
        public MultiOrg getMultiOrg(final CharSequence name) {
            return SASMetadata.find(multiOrgsByName, name);
        }

        /**
         * The rules of the build that scored the transaction (rrf_build_num). A build that is not
         * among the recent ones is loaded once; one that does not exist has no rules.
         */
        public RuleBuild getRuleBuild(final ServerTransaction txn) {
            // Uses the transaction's rrf_build_num when the API has that field and the transaction
            // carries a value; otherwise it uses the multi-org's build number.
            final long buildId = rrfBuildNum == null || rrfBuildNum.isMissing(txn) ? txn.getMultiOrg().buildNum : rrfBuildNum.getLong(txn);
            // computeIfAbsent runs the loader at most once per missing id at a time; a null result
            // stores no mapping, so a failed load is retried on the next call.
            final RuleBuild build = ruleBuilds.computeIfAbsent(buildId, id -> {
                final SqlConnection cnxn = database.connect();
                try {
                    return ruleFactory.getRulesForBuild(id, cnxn, queueData);
                } catch (SQLException | ConfigurationException e) {
                    logger.error("rules of build " + id + " not loaded", e);
                    return null;
                } finally {
                    database.release(cnxn);
                }
            });
            // Example: if build 17 cannot be loaded, each call returns a new RuleBuild(17) with no
            // rules, and that RuleBuild is never cached.
            return build != null ? build : new RuleBuild(buildId, Collections.<RuleInfo>emptyList(), queueData);
        }
    }

    @ConstructorProperties("database")
    public MetadataService(final SqlDatabase database) {
        this.database = database;
        // The alert type factory is not built here because it also needs the message API encoding,
        // which start supplies.
        this.multiOrgFactory = new MultiOrg.Factory(database);
        this.callResultFactory = new CallResult.Factory(database);
        this.queueCallResultFactory = new QueueCallResultInfo.Factory(database);
        this.queueFactory = new QueueInfo.Factory(database);
        this.transactionDefinitionFactory = new TransactionDefinition.Factory(database);
        this.ruleFactory = new RuleInfo.Factory(database);
    }

    /** Listens to every view loaded from now on; the view already loaded is told at once. */
    public void addListener(final Listener listener) {
        listeners.add(listener);
        final View v = view;
        if (v != null) {
            try {
                // A failure here is logged, not thrown, so adding a listener does not fail; in
                // reload the same exception propagates.
                listener.metadataChanged(v);
            } catch (SQLException e) {
                logger.error("metadata listener failed", e);
            }
        }
    }

    public View getView() {
        return view;
    }

    public void start(final ServerContext ctx) throws SQLException {
        apie = ctx.getMessageApiEncoding();
        alertTypeFactory = new AlertType.Factory(database, apie);
        database.start();
        // Comes last because reload reads apie and alertTypeFactory, both set just above.
        reload();
    }

    /** Loads the metadata and tells the listeners. */
    public void reload() throws SQLException {
        final SqlConnection cnxn = database.connect();
        final View v;
        try {
            // Call results feed the queue call results, which feed the queues; queueData then
            // feeds the rule builds, so the loads run in this order.
            final Map<Integer, CallResult> callResults = callResultFactory.getCallResultsByResultId(cnxn);
            final QueueData queueData = new QueueData(queueFactory.getQueuesById(cnxn,
                    queueCallResultFactory.getQueueCallResults(cnxn, apie, callResults)), System.currentTimeMillis());
            // rrfBuildNum may be null, in which case getRuleBuild always uses the multi-org build
            // number.
            v = new View(multiOrgFactory.getMultiOrgsByName(cnxn), alertTypeFactory.getAlertTypes(cnxn), queueData,
                    transactionDefinitionFactory.getTransactionDefinitionsByName(cnxn), apie.api.findField("rrf_build_num"));
            // Recent builds are put in before the View is published, so lookups of them skip the
            // database.
            for (final RuleBuild rb : ruleFactory.getRecentRuleBuilds(cnxn, queueData)) v.ruleBuilds.put(rb.build_id, rb);
        } finally {
            database.release(cnxn);
        }
        view = v;
        // The new View is visible before the listeners run; a listener that throws stops the rest
        // from being told and ends reload with that exception.
        for (final Listener l : listeners) l.metadataChanged(v);
    }

    @Override
    public void accept(final Stat.Visitor visitor) {
        multiOrgFactory.accept(visitor);
        callResultFactory.accept(visitor);
        queueCallResultFactory.accept(visitor);
        queueFactory.accept(visitor);
        transactionDefinitionFactory.accept(visitor);
        ruleFactory.accept(visitor);
        // Null until start has run.
        if (alertTypeFactory != null) alertTypeFactory.accept(visitor);
        final View v = view;
        // Only the current View's rule builds are counted; a reload starts with a fresh map.
        if (v != null) for (final RuleBuild rb : v.ruleBuilds.values()) rb.accept(visitor);
    }

    @Override
    public void shutdown() {
        database.shutdown();
    }
}
