/*
 * Connector that starts the REST HTTP server on a configured port. The port string is parsed once
 * in the constructor, and runConnector builds a NettyHttpServer from the inherited initializer,
 * the actions and the connector type. It then calls startUp, which blocks until the server channel
 * closes, so the log line marking the server as started appears only after that.
 */
package com.ralnoro.finance.fraud.analysis.http;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class NettyHttpConnector extends AbstractConnector {
	private static final Logger logger = Logger.getLogger(NettyHttpConnector.class);							
	private final Integer portValue;
	
	public NettyHttpConnector(final ApplicationInitializer init,
							  final boolean allConnectorsRunning,
							  final String portValue,
							  final List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
		// String.valueOf turns a null port into the text null, which Integer.valueOf rejects with
		// a NumberFormatException.
		this.portValue = Integer.valueOf(String.valueOf(portValue));
	}
	
	/**
	 * GetConnectorType
	 */
	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.NETTY_REST_MODULE;
	}
	
	@Override
	protected void runConnector() throws Exception  {
		// A port of 0 or less is logged as "-", and NettyHttpServer then falls back to the port in
		// its configuration.
		logger.info("Starting [REST-HTTP] Connector...on Port " + (portValue > 0 ? portValue : "-"));
		NettyHttpServer server = new NettyHttpServer(getInit(), portValue, super.isAllConnectorsRunning(), getConnectorType(), getActions());
		server.startUp();
		logger.info("Started [REST-HTTP] Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
	}

	@Override
	public void runNow() {
		// Runs the inherited run() in the calling thread.
		super.run();
	}
}
