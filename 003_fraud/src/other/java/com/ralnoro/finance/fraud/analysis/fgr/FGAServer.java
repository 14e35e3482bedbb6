/*
 * Hosts an embedded Elasticsearch node for FGA and drives ingestion into it. The constructor
 * registers the facet action and installs a shutdown hook that closes the node. It creates and
 * starts the node only when this connector's enabled state agrees with whether all connectors are
 * running. init turns the explore fields into schema fields and builds the index session factory.
 * startUp calls init and probes the node through a write session; only if that succeeds does it
 * hand an ingest action to the cron and run it on its own thread. The node reference is shared by
 * startNode, stop and the hook.
 */
package com.ralnoro.finance.fraud.analysis.fgr;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.fgr.actions.FGAFacetAction;
import com.ralnoro.finance.fraud.txserver.cli.AbstractAction;
import com.ralnoro.finance.fraud.txserver.cli.TAServer;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.SimpleIndexSession;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;

public class FGAServer extends TAServer {
	private static final String FGR_INDEXER = "fga-indexer";
	private static final org.apache.log4j.Logger trace = org.apache.log4j.Logger.getLogger(FGAServer.class);
	/**
	 * Set in init from the configuration and handed to the ingest action.
	 */
	private File stateFile;
	/**
	 * Assigned in init, so isNodeAvailable and the ingest action in startUp depend on init having
	 * run first.
	 */
	private IndexSessionFactory factory;
	private Node node;
	private FGAIngestCron cron;
	public FGAServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType,
			List<AbstractAction> actions) throws DbException {
		super(ai, allConnectorsRunning, FGAConfiguration.class, connectorType, actions);
		this.getActions().add( new FGAFacetAction(factory, this.getConfiguration()));
    	// The hook calls stop when the JVM exits, so the embedded node gets closed.
    	Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
		// The node starts when the connector is enabled and all connectors run, or when it is
		// disabled and not all run. The other two combinations leave node null.
		if ((this.isEnabled(connectorType) && 
				this.allConnectorsRunning() || 
				(
					!this.isEnabled(connectorType) && 
						!this.allConnectorsRunning()
				)
		)) {
			node = initNode();
			startNode();
		}
	}
	protected FGAConfiguration getConfiguration() {	
		return (FGAConfiguration) super.getTASConfiguration();
	}
    /**
     * Registered as a JVM shutdown hook; it only logs around a call to the server's stop.
     */
    private class ShutdownHookThread extends Thread {
        private final FGAServer server;

        public ShutdownHookThread(FGAServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            trace.info("FGA Server shutting down...");
            server.stop();
            trace.info("FGA Server shut down");
        }
    }

	/**
	 * Exposes the Node constructor that takes an explicit environment, version and plugin list,
	 * preparing the environment from the given settings.
	 */
	private static class PluginConfigurableNode extends Node {
		public PluginConfigurableNode(Settings settings, Collection<Class<? extends Plugin>> classpathPlugins) {
			super(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT, classpathPlugins);
		}
	}
	@Override
	protected void init() throws DbException {
		super.init();
		Set<String> allfields = this.getConfiguration().getExploreFields(
				this.getApplication().getSorDAO(), 
				this.getApplication().getTypeModel());
		// initAllFields maps the explore field names to schema fields, and the copy in a new
		// HashMap is what the configuration stores as the explore field types.
		Map<String, SchemaField> fixedFields = super.initAllFields(allfields);
		Map<String, SchemaField> indexableFields = new HashMap<String, SchemaField>();
		indexableFields.putAll(fixedFields);
		this.getConfiguration().setExploreFieldTypes(indexableFields);
		trace.info("Indexable Fields:" + indexableFields.keySet());
		this.stateFile = this.getConfiguration().getStateFile();
		this.factory = new IndexSessionFactory(this.getConfiguration());
	}
	@Override
	public void stop() {
		// The null check makes a repeated call, such as the hook running after an explicit stop,
		// do nothing.
		if (node != null) {
			node.close();
			node = null;
		}
	}
	@Override
	public void startUp() throws IndexException, DbException {
		this.init();
		this.getConfiguration().setStartedConnector();
		this.cron = this.getInitializer().getBean(FGAIngestCron.class);
		Collection<TransactionType> transactionTypes = this.getApplication().getTypeModel().getTransactionTypeModel().getAll();
		// Without a reachable node, startUp returns quietly and the ingestion thread never starts,
		// even though the configuration is already marked as started.
		if (!isNodeAvailable()) {
			return;
		}
		final FGAIngestAction cronAction = new FGAIngestAction(this.factory, this.getApplication(), this.getConfiguration(), transactionTypes, stateFile);
		cron.setCronAction(cronAction);
		// start up ingestion process
        Thread thr = new Thread(cron);
        // The thread runs the cron, which already holds the ingest action; its name identifies the
        // indexer.
        thr.setName(FGR_INDEXER);
        thr.start();
    }
	private Node initNode() {
		// Server properties are copied directly into the node settings, and the plugin list is
		// empty.
		Properties props = this.getConfiguration().getServerProperties();
		Settings settings = Settings.builder()
				.put(props)
				.build();
		Collection<Class<? extends Plugin>> plugins = Collections.<Class<? extends Plugin>>emptyList();
		return new PluginConfigurableNode(settings, plugins);
	}
	private void startNode() {
        this.node.start();
        // ES Node Info
        ClusterStateResponse nodeResponse = this.node.client().admin().cluster().prepareState().get();
        String localNodeId = nodeResponse.getState().getNodes().getLocalNodeId();
        NodesInfoResponse nodeInfos = this.node.client().admin().cluster().prepareNodesInfo(localNodeId).get();
        TransportAddress transportAddr = null;
        TransportAddress httpAddr = null;
        // Each node's publish addresses are logged, but only the local node's transport and HTTP
        // ports are written into the configuration.
        for (NodeInfo nodeInfo: nodeInfos.getNodes()) {
            String nodeId = nodeInfo.getNode().getId();
            transportAddr = nodeInfo.getTransport().address().publishAddress();
            httpAddr = nodeInfo.getHttp().address().publishAddress();
            trace.info( nodeId + " http:" + httpAddr);
            trace.info( nodeId + " transport:" + transportAddr);
            if (nodeInfo.getNode().getId().equalsIgnoreCase(localNodeId)) {
                this.getConfiguration().setRemotePort(transportAddr.getPort());
                this.getConfiguration().setHttpPort(httpAddr.getPort());
            }
        }
        org.elasticsearch.client.Client client = this.node.client();
        // Blocks until the cluster reports at least yellow health, meaning the primary shards are
        // allocated, before the constructor goes on.
        client.admin().cluster().prepareHealth()
                .setWaitForYellowStatus().execute().actionGet();
    }
	public boolean isNodeAvailable() {
		boolean isNodeAvailable = true;
		// Opening a write session and its read-write resource serves as the probe, and
		// try-with-resources closes the session on either outcome.
		try (SimpleIndexSession<ESIndexableMap, Serializable> sess = factory.openSimpleWriteSession(null, null, ESIndexableMap.class)) {
			IndexResource<ESIndexableMap, Serializable> ir = sess.getReadWriteIndexResource(null, null, ESIndexableMap.class);
			ir = ir.open();
		}
		catch (NoNodeAvailableException e) {
			isNodeAvailable = false;
			trace.warn(e.getLocalizedMessage());
		}
		catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		}
		return isNodeAvailable;
	}
}
