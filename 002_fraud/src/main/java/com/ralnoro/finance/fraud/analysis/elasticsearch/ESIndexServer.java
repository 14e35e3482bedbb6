/*
 * Starts the Elasticsearch indexing component and runs its ingest loop in the background. startUp
 * first calls init, which gathers the fixed, RUA and custom fields, stores their types in the
 * configuration, reads the state file path and builds the index session factory. startUp then
 * replaces those field types with registry lookups and probes the cluster through that factory. If
 * a node answers, it gives the cron an ESIngestAction and runs the cron on its own thread. A
 * shutdown hook registered in the constructor calls stop when the JVM exits.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.cron.ESIngestCron;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.actions.ESIngestAction;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;

//@formatter:off
public class ESIndexServer extends IndexServer
{
	/**
	 * Name given to the thread that runs the ingest cron.
	 */
	private static final String ES_INDEXER = "es-indexer";
	private static final Logger trace = Logger.getLogger(ESIndexServer.class);
	/**
	 * Set in init from the configuration and passed to the ingest action built in startUp.
	 */
	private File stateFile;
	/**
	 * Created at the end of init; isNodeAvailable and the ingest action both use it, so it is null
	 * until init has run.
	 */
	private IndexSessionFactory factory;
	private ESIngestCron cron;

	public ESIndexServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType,
			List<AbstractAction> actions)
	{
		super(ai, allConnectorsRunning, ElasticsearchConfiguration.class, connectorType, actions);
		// Each instance registers its own hook, so stop runs once per constructed server at JVM
		// exit.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}

	@Override
	protected ElasticsearchConfiguration getConfiguration()
	{
		return (ElasticsearchConfiguration) super.getAnalysisConfiguration();
	}
	
	@Override
	protected void init() throws ASComponentException {
		super.init();
		// collect the fixed, RUA and custom fields that can be indexed
		Set<String> allfields = getConfiguration().getExploreFields(getApplication().getSorDAO(), getApplication().getTypeModel());
		Map<String, SchemaField> fixedFields = super.initAllFields(allfields);
		Map<String, SchemaField> ruaFields = super.initRUAFields(allfields, true);
		Map<String, SchemaField> customFields = super.initCustomFields(new ArrayList<String>(allfields), true);

		Map<String, SchemaField> indexableFields = new HashMap<String, SchemaField>();
		// The putAll order decides duplicates: a name present in several maps keeps the last one,
		// so custom beats RUA, which beats fixed.
		indexableFields.putAll(fixedFields);
		indexableFields.putAll(ruaFields);
		indexableFields.putAll(customFields);
		// startUp overwrites this map with registry-based types right after init returns.
		getConfiguration().setExploreFieldTypes(indexableFields);
		trace.info("Indexable Fields:"+indexableFields.keySet());
		this.stateFile = getConfiguration().getStateFile();

		factory = new IndexSessionFactory(getConfiguration());	}

	private class ShutdownHookThread extends Thread
	{
		private final ESIndexServer server;

		public ShutdownHookThread(ESIndexServer server)
		{
			this.server = server;
		}

		@Override
		public void run()
		{
			trace.info("Server shutting down...");
			server.stop();
			trace.info("Server shut down");
		}
	}
	/**
	 * Probes the cluster by opening a write session and its read/write resource with null schema
	 * and name. Only NoNodeAvailableException yields false; any other exception is logged and the
	 * method still returns true. The resource is closed in finally whether or not open succeeded.
	 */
	public boolean isNodeAvailable()
	{
		boolean isNodeAvailable = true;
		SimpleIndexSession<ESIndexableMap, Serializable> sess = null;
		IndexResource<ESIndexableMap, Serializable> ir = null;
		try {
		sess = factory.openSimpleWriteSession(null, null, ESIndexableMap.class);
		ir = sess.getReadWriteIndexResource(null, null, ESIndexableMap.class);
		// open's result replaces ir, so the finally block closes the opened resource; if open
		// throws, it closes the unopened one instead.
		ir = ir.open(); 
		}
		catch(NoNodeAvailableException e)
		{
			isNodeAvailable = false;
			trace.warn(e.getLocalizedMessage());
		}
		catch(Exception e)
		{
			trace.error(e.getLocalizedMessage(), e);
		}
		finally
		{
			if(ir != null)
			{
				try {ir.close();} catch (IndexException e) { trace.warn(e.getLocalizedMessage());}
			}
		}
		return isNodeAvailable;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void startUp() throws ASComponentException
	{
		// Must come first, because startUp relies on the factory and state file that init sets.
		init();
		getConfiguration().setStartedConnector();
		cron = getInitializer().getBean(ESIngestCron.class);	
		Collection<TransactionType> transactionTypes = getApplication().getTypeModel().getTransactionTypeModel().getAll();
		Set<String> exploreFields = getConfiguration().getExploreFields(getApplication().getSorDAO(), getApplication().getTypeModel());
		trace.info("exploreFields:"+exploreFields);
		Map<String,SchemaField> typeMap = new LinkedHashMap<>();
		for(String exploreField : exploreFields)
		{
			// Keys are upper-cased before the registry lookup, so explore fields differing only in
			// case collapse to one entry.
			String ef = exploreField.toUpperCase();
			// An unregistered name gives whatever the registry returns, and that value is stored
			// as is; LinkedHashMap keeps the explore field order.
			SchemaField registeredField = getConfiguration().getRegistry().getRegisteredField(ef);
			typeMap.put(ef,registeredField);
		}
		getConfiguration().setExploreFieldTypes(typeMap);
		
		// With no reachable node, startUp returns before any action is set or thread started.
		if(!isNodeAvailable())
			return;

		@SuppressWarnings("rawtypes")
		ESIngestAction cronAction = new ESIngestAction(factory, getApplication(), getConfiguration(), transactionTypes, stateFile);
		cron.setCronAction(cronAction);
		@SuppressWarnings("resource")
		Thread thr =  new Thread(cron);
		thr.setName(ES_INDEXER);
		thr.start();
	}

	@Override
	public void stop()
	{		
	}

}
