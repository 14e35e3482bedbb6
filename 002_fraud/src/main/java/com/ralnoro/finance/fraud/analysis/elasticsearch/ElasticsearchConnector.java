/*
 * Runs the Elasticsearch client connector by building an ESIndexServer and starting it only when
 * the connector's enabled state matches the all-connectors-running flag.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class ElasticsearchConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger(ElasticsearchConnector.class);
	
	public ElasticsearchConnector(final ApplicationInitializer init, boolean allConnectorsRunning, final List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.ELASTICSEARCH_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [Explore] Connector...");
		ESIndexServer server = new ESIndexServer(getInit(), super.isAllConnectorsRunning(), getConnectorType(), getActions());
		// The server starts when enabled and the flag are equal: enabled with the flag true, or
		// disabled with the flag false. An enabled connector with the flag false is skipped.
		if (server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning() || !server.isEnabled(getConnectorType()) && !super.isAllConnectorsRunning()) {
			server.startUp();
			logger.info("Started [Explore] Connector...(bundle:"+super.isAllConnectorsRunning()+")");
		} else {
			logger.info("[Explore] Connector is DISABLED (possibly multiple connectors running)");
		}
	}
}
