/*
 * Connector that starts the feature generation index server. runConnector builds an FGAServer from
 * the inherited initializer, the all-connectors-running flag and the actions. It starts that
 * server only when the server's enabled flag for this connector type matches that running flag;
 * otherwise it logs that the connector is disabled.
 */
package com.ralnoro.finance.fraud.analysis.features;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class FGAConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger(FGAConnector.class);
	
	public FGAConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.FGR_NATIVE_ES_CLIENT;
	}

	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [Feature Generation Rules Engine] Connector...");		
		
		FGAServer server = new FGAServer(getInit(), super.isAllConnectorsRunning(), getConnectorType(), getActions());	

		// Both flags must agree: enabled with the bundle running starts the server, and so does
		// disabled with no bundle. Enabled without the bundle, or disabled with it, is skipped.
		if ((server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning()) ||
		    !server.isEnabled(getConnectorType()) && !super.isAllConnectorsRunning()) 
		{
			server.startUp();			
			logger.info("Started [Feature Generation Rules Engine] Connector..." + "(bundle:" + super.isAllConnectorsRunning() + ")");
		} else {
			logger.info("[FGR Engine] Connector is DISABLED " + "(possibly multiple connectors running)");
		}
	}
	
	@Override
	public void runNow() {
		super.run();
	}
	
}
