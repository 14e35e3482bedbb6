/*
 * Builds an HttpTAServer for the given port and starts it only when its enabled state fits the
 * bundle flag; otherwise it just logs that the connector is disabled.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Connector that starts the HTTP Lucene server.
 */
public class HttpLuceneConnector extends AbstractConnector {
	private static final Logger logger = Logger.getLogger(HttpLuceneConnector.class);
	private final Integer portValue;

	/**
	 * Constructor
	 */
	public HttpLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, String portValue, List<AbstractAction> actions){
		super(init, allConnectorsRunning, actions);
		// Integer.valueOf throws NumberFormatException here for a non-numeric port string.
		this.portValue = Integer.valueOf(String.valueOf(portValue));
	}
	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}
	@Override
	protected void runConnector() throws Exception {
		// A port of 0 or less is logged as "-" because HttpTAServer then binds the configured
		// port.
		logger.info("Starting [Native-HTTP] Connector...on Port "+(portValue > 0 ? portValue : "-"));
		HttpTAServer server = new HttpTAServer  (getInit(), this.portValue, super.isAllConnectorsRunning(), getConnectorType(), getActions());
		// The server starts only when the two flags agree: enabled with all connectors running, or
		// disabled while running alone.
		if ((server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning())
			|| (!server.isEnabled(getConnectorType()) && !super.isAllConnectorsRunning())){
			server.startUp(); //will not return as long as server is running
			logger.info("Started [Native-HTTP] Connector...(bundle:"+super.isAllConnectorsRunning()+")");
		}
		else 
			logger.info("[Native-HTTP] Connector is DISABLED (possibly multiple connectors running)");
	}
    @Override
    public void runNow(){
        super.run();
    }	
}
