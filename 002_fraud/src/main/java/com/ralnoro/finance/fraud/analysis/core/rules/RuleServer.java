/*
 * Runs the rule indexing component. Construction registers a rule search action and a JVM shutdown
 * hook. startUp prepares the explore fields and checks that an index node answers; if one does, it
 * loads the runtime rule model into a RuleIndexModel and runs a RuleIndexAction on its own thread.
 * The single session factory built in the instance initializer is shared by the search action, the
 * index model, the index action and the node check, and stop hands shutdown to the configuration.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

/**
 * Rule Server Component
 */

public class RuleServer extends IndexServer {

    /**
     * Access to logger instance
     */
    private final static Logger trace = Logger.getLogger(RuleServer.class);

    /**
     * Rule model state file
     */
    private File stateFile;

    /**
     * Internal value used to handle connectivity
     */
    private IndexSessionFactory factory;

    {
        // Instance initializers run after the superclass constructor returns, so the configuration
        // read here is whatever that constructor set up, and the factory already exists when the
        // constructor body builds the search action that uses it.
        factory = new IndexSessionFactory(getConfiguration());
    }

    /**
     * Inner class used to handle shutdown process
     */

    private class ShutdownHookThread extends Thread {

        /**
         * Holds the server whose stop is called when the JVM exits.
         */
        private final RuleServer server;

        public ShutdownHookThread(RuleServer ruleServer) {
            server = ruleServer;
        }

        @Override
        public void run() {
            trace.info("Rules Server shutting down...");
            server.stop();
            trace.info("Rules Server shut down");
        }
    }

    /**
     * The cast holds because the constructor passes RuleIndexConfig.class to the superclass as the
     * configuration type.
     */
    @Override
    protected RuleIndexConfig getConfiguration() {
        return (RuleIndexConfig) super.getAnalysisConfiguration();
    }

    /**
     * Create new instance of Rules Server component
     * 
     * @param ai
     *            application initializer
     * @param allConnectorsRunning
     *            flag to indicate that all daemons are being started
     * @param connectorType
     *            connectivity type
     * @param actions
     *            enqueued actions
     */

    public RuleServer(ApplicationInitializer ai,
            boolean allConnectorsRunning,
            ConnectorType connectorType,
            List<AbstractAction> actions) {

        super(ai, allConnectorsRunning, RuleIndexConfig.class, connectorType,
                actions);
        // Added at construction, so the search action stays registered even when startUp later
        // returns early for lack of an index node.
        getActions().add(new RuleSearchAction(factory, getConfiguration()));
        // Each instance registers its own hook, so stop runs once per constructed server at JVM
        // exit.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
    }

    @Override
    protected void init() throws ASComponentException {

        // The base initialization runs first, because the field lookups below read the
        // application's SOR DAO and type model.
        super.init();

        Set<String> allfields = getConfiguration().getExploreFields(getApplication().getSorDAO(),
                getApplication().getTypeModel());

        Map<String, SchemaField> fixedFields = super.initAllFields(allfields);

        // The fixed field types are copied into a fresh map before being handed to the
        // configuration.
        Map<String, SchemaField> indexableFields = new HashMap<String, SchemaField>();
        indexableFields.putAll(fixedFields);
        getConfiguration().setExploreFieldTypes(indexableFields);

        trace.info("Indexable Fields:" + indexableFields.keySet());

        // The state file is read here and later passed to the index action.
        stateFile = getConfiguration().getStateFile();

    }

    @Override
    public void startUp() throws ASComponentException {

        // startUp calls init itself, so callers need not call it beforehand.
        init();
        getConfiguration().setStartedConnector();

        Collection<TransactionType> transactionTypes =
                getApplication().getTypeModel().getTransactionTypeModel()
                        .getAll();

        // Without a reachable node, no model is loaded and no indexer thread starts; only the
        // search action from construction remains.
        if (!isNodeAvailable()) {

            return;
        }

        RuleIndexModel rulIdxModel = new RuleIndexModel(getConfiguration(),
                factory);
        // The model is initialized before loadAll fills it from the runtime rule model.
        rulIdxModel.init();

        rulIdxModel.loadAll(getApplication().getTypeModel()
                .getRuntimeRuleModel());

        RuleIndexAction indexAction = new RuleIndexAction(factory,
                getApplication(), rulIdxModel, getConfiguration(),
                transactionTypes, stateFile);

        // The action is registered with the component and then run on a named thread, so startUp
        // returns without waiting for indexing.
        getActions().add(indexAction);
        // the rows stored since the last run are indexed first; the RTM connector streams the rest
        Thread indexer = new Thread(indexAction);
        indexer.setName("rule-indexer");
        indexer.start();

    }

    /**
     * Opens a read session and the index resource, then lists the indices. It returns false only
     * on NoNodeAvailableException; any other failure is logged and the result stays true.
     */
    public boolean isNodeAvailable() {

        boolean isNodeAvailable = true;
        String idxName = getConfiguration().getIndexName();
        try (SimpleIndexSession<ESIndexableMap, Serializable> sess =
                factory.openSimpleReadSession(null, idxName,
                        ESIndexableMap.class);) {

            IndexResource<ESIndexableMap, Serializable> ir =
                    sess.getReadOnlyIndexResource(null, idxName,
                            ESIndexableMap.class);

            // open returns the resource to use, so the reference is replaced with its result.
            ir = ir.open();
            SortedSet<String> indices =
                    ((ESReadableIndexResource) ir).getIndices();
            trace.info("rule.indices.size= " + indices.size());

        } catch (NoNodeAvailableException e) {

            isNodeAvailable = false;
            trace.warn(e.getLocalizedMessage());

        } catch (Exception e) {

            trace.error(e.getLocalizedMessage(), e);

        }

        return isNodeAvailable;

    }

    /**
     * Only the configuration is shut down here; the indexer thread is not touched.
     */
    @Override
    public void stop() {

        getConfiguration().shutdown();

    }

}
