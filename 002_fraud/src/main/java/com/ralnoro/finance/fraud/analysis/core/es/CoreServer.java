/*
 * Hosts an embedded Elasticsearch node and the feature and rule servers that depend on it. The
 * constructor picks the sub-servers from the configuration, registers a JVM shutdown hook and,
 * under the same enabled-versus-bundled test CoreConnector uses, creates and starts the node,
 * waiting until the cluster is at least yellow. startUp then initializes this server and starts
 * the sub-servers, and stop shuts them down before closing the node.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.core.rules.RuleServer;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.features.FGAServer;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;

public class CoreServer extends IndexServer {
	private static final Logger trace = Logger.getLogger(CoreServer.class);
	private Node node;
	/**
	 * Built once in the constructor and never changed; holds only the sub-servers whose connector
	 * types are enabled, possibly none.
	 */
	private IndexServer[] serverList;

	public CoreServer(ApplicationInitializer ai, boolean allConnectorsRunning,ConnectorType connectorType,List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, EsCoreConfig.class, connectorType, actions);

		List<IndexServer> servers = new ArrayList<>();

		if (getConfiguration().isConnectorTypeEnabled(ConnectorType.FGR_NATIVE_ES_CLIENT)) {
			servers.add(new FGAServer(ai, allConnectorsRunning, connectorType, actions));
		} else {
			trace.info("[CORE.Models/FGR Engine] Connector is DISABLED");
		}

		if (getConfiguration().isConnectorTypeEnabled(ConnectorType.RULES)) {
			servers.add(new RuleServer(ai, allConnectorsRunning, connectorType, actions));
		} else {
			trace.info("[CORE.Rules] Connector is DISABLED");
		}

		serverList = servers.toArray(new IndexServer[0]);

		// Registered before the node exists and even when it is never started, so stop must cope
		// with a null node.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));

		// The node is created only when enabled matches allConnectorsRunning; otherwise node stays
		// null.
		if (isEnabled(connectorType) && allConnectorsRunning() || !isEnabled(connectorType) && !allConnectorsRunning()) {
			this.node = initNode();
			startNode();
		}
	}
	
	@Override
	protected EsCoreConfig getConfiguration() {
		return (EsCoreConfig) super.getAnalysisConfiguration();
	}

	private class ShutdownHookThread extends Thread {
		private final CoreServer server;

		public ShutdownHookThread(final CoreServer coreServer) {
			this.server = coreServer;
		}

		@Override
		public void run() {
			trace.info("Core Server shutting down...");
			
			server.stop();
			
			trace.info("Core Server shut down");
		}
	}

	private static class PluginConfigurableNode extends Node {

		public PluginConfigurableNode(Settings settings, Collection<Class<? extends Plugin>> classpathPlugins) {
			// The environment is prepared from the given settings with a null second argument, and
			// the plugin class collection goes to the Node constructor.
			super(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT, classpathPlugins);
		}
	}

	@Override
	public void stop() {
		
		// Sub-servers stop before the node closes; the node is then set to null so a repeated
		// stop, e.g. the shutdown hook after an explicit call, skips closing it.
		for(IndexServer is : serverList ) {
			if( is != null ) {
				is.stop();
			}
		}

		if (this.node != null) {
			this.node.close();
			this.node = null;
		}

	}

	@Override
	public void startUp() throws ASComponentException {
		init();
		getConfiguration().setStartedConnector();
		
		// isNodeAvailable always returns true here, so the sub-servers are always started.
		if( ! isNodeAvailable() ) {
			return;
		}
		
		for(IndexServer is : serverList ) {
			if( is != null ) {
				is.startUp();
			}
		}
	}

	private Node initNode() {
		Properties props = getConfiguration().getServerProperties();
		Settings settings = Settings.builder().put(props).build();
		// No plugins are loaded; the node is configured only by the server properties.
		Collection<Class<? extends Plugin>> plugins = Collections.emptyList();

		return new PluginConfigurableNode(settings, plugins);
	}

	private void startNode() {
		this.node.start();

		// The local node id comes from cluster state so the nodes-info request and the port check
		// below target this node.
		String localNodeId = this.node.client().admin().cluster().prepareState().get().getState().getNodes()
				.getLocalNodeId();

		NodesInfoResponse response = this.node.client().admin().cluster().prepareNodesInfo(localNodeId).get();
		NodeInfo[] nodes = response.getNodes();

		for (NodeInfo nodeInfo : nodes) {
			String nodeId = nodeInfo.getNode().getId();

			TransportAddress transportAddr = nodeInfo.getTransport().address().publishAddress();
			TransportAddress httpAddr = nodeInfo.getHttp().address().publishAddress();

			trace.info(nodeId + " http:" + httpAddr);
			trace.info(nodeId + " transport:" + transportAddr);

			if (nodeInfo.getNode().getId().equalsIgnoreCase(localNodeId)) {
				// Records the ports this node published into the configuration, so later readers
				// of the configuration get them.
				getConfiguration().setRemotePort(transportAddr.getPort());
				getConfiguration().setHttpPort(httpAddr.getPort());
			}
		}

		Client client = this.node.client();
		// Blocks until cluster health reaches yellow, so the constructor does not return before
		// primary shards are allocated.
		client.admin().cluster().prepareHealth(new String[0]).setWaitForYellowStatus().execute().actionGet();
	}

	public boolean isNodeAvailable() {
		return true;
	}

}
