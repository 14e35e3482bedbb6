/*
 * Index server for feature generation. Its constructor adds a facet action and registers a JVM
 * shutdown hook. startUp first runs init, which sets up the explore field types, the state file
 * and the index session factory. It then marks the connector started and fetches the ingest cron
 * bean. If a test session reaches an index node, it runs the ingest action on a dedicated thread.
 * Later steps depend on init, because they use the factory and state file it sets.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAFacetAction;
import com.ralnoro.finance.fraud.analysis.features.actions.FGAIngestAction;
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

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

public class FGAServer extends IndexServer {

	/**
	 * Thread name given to the ingest job in startUp.
	 */
	private static final String FGR_INDEXER = "fg-indexer";
	private static final Logger trace = Logger.getLogger(FGAServer.class);
	private File stateFile;
	private IndexSessionFactory factory;
	private FGAIngestCron cron;
		
	public FGAServer(final ApplicationInitializer initializer, boolean allConnectorsRunning, ConnectorType connectorType, List<AbstractAction> actions) {
		super(initializer, allConnectorsRunning, FGAConfiguration.class, connectorType, actions);		
		getActions().add(new FGAFacetAction(factory, getConfiguration()));
		// When the JVM exits, the hook logs before and after calling stop on this server.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}
	
	
	@Override
	protected FGAConfiguration getConfiguration() {
		// The cast holds because the superclass was given FGAConfiguration.class in the
		// constructor.
		return (FGAConfiguration) super.getAnalysisConfiguration();
	}
	
	private class ShutdownHookThread extends Thread {
		private final FGAServer server;

		public ShutdownHookThread(FGAServer server) {
			this.server = server;
		}
		
		@Override
		public void run() {
			trace.info("FGA Server shutting down...");
			this.server.stop();
			trace.info("FGA Server shut down");
		}
	}
		
	/**
	 * Initialize the index server
	 * @throws ASComponentException
	 */
	protected void init() throws ASComponentException {
		
		super.init();
		
		Set<String> allfields = 
				getConfiguration().getExploreFields(getApplication().getSorDAO(), getApplication().getTypeModel());
		// Field names from the configured explore fields are mapped to schema fields, then copied
		// into a fresh map that the configuration keeps as the explore field types.
		Map<String, SchemaField> fixedFields = super.initAllFields(allfields);
		
		Map<String, SchemaField> indexableFields = new HashMap<String, SchemaField>();
		indexableFields.putAll(fixedFields);
		getConfiguration().setExploreFieldTypes(indexableFields);
		
		trace.info("Indexable Fields:" + indexableFields.keySet());
		
		this.stateFile = getConfiguration().getStateFile();
					
		// The factory is created only here, so isNodeAvailable and FGAIngestAction in startUp
		// require init to have run first.
		factory = new IndexSessionFactory(getConfiguration());		
		
	}
	
	public void stop() {

	}

	public void startUp() throws ASComponentException {
		
		// Initialize sequences and configurations		

		init();
		
		getConfiguration().setStartedConnector();												
		// The cron bean comes from the application context, and its action is set below before the
		// thread starts.
		cron = getInitializer().getBean(FGAIngestCron.class);
		
		// Create global objects for all actions
				
		Collection<TransactionType> transactionTypes = 
				getApplication().getTypeModel().getTransactionTypeModel().getAll();
		
		// Add actions (cron running as a separate thread)

		if (!isNodeAvailable()) return;

		// The action receives every transaction type from the type model and the state file read
		// in init.
		FGAIngestAction cronAction = new FGAIngestAction(factory, getApplication(), getConfiguration(), transactionTypes, stateFile);
		cron.setCronAction(cronAction);
		// The new thread calls run on the cron once immediately; the @Scheduled annotation on run
		// is what repeats it.
		Thread thr = new Thread(cron);
		thr.setName(FGR_INDEXER);
		thr.start();
	}

	/**
	 * Probes the index by opening a write session and a read-write resource; try-with-resources
	 * closes the session. Only NoNodeAvailableException returns false, while any other exception
	 * is logged and still returns true.
	 */
	private boolean isNodeAvailable() {
		
		boolean isNodeAvailable = true;
		
		try (SimpleIndexSession<ESIndexableMap, Serializable> sess = factory.openSimpleWriteSession(null, null, ESIndexableMap.class)) {
			IndexResource<ESIndexableMap, Serializable> ir = sess.getReadWriteIndexResource(null, null, ESIndexableMap.class).open();
		} catch (NoNodeAvailableException e) {
			isNodeAvailable = false;
			trace.warn(e.getLocalizedMessage());
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		
		return isNodeAvailable;
	}

	
}
