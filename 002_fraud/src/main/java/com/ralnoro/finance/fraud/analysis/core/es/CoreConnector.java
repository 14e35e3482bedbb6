/*
 * Runs the core server as a connector: it builds a CoreServer and starts it only when the server's
 * enabled state for CORE matches the all-connectors flag.
 */
package com.ralnoro.finance.fraud.analysis.core.es;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class CoreConnector extends AbstractConnector {
	private static final Logger logger = Logger.getLogger(CoreConnector.class);
	
	public CoreConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.CORE;
	}
	
	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [Core] Connector...");
    	CoreServer server = new CoreServer(getInit(),super.isAllConnectorsRunning(),getConnectorType(),getActions());
    	// True when enabled equals the flag: enabled and bundled starts, disabled and not bundled
    	// also starts; enabled but not bundled, or bundled but disabled, logs DISABLED.
    	if( server.isEnabled(getConnectorType()) && super.isAllConnectorsRunning() || ! server.isEnabled(getConnectorType()) && ! super.isAllConnectorsRunning() ) {
    		server.startUp();
    		logger.info("Started [Core] Connector...(bundle:"+super.isAllConnectorsRunning()+")");
    	} else {
    		logger.info("[Core] Connector is DISABLED (possibly multiple connectors running)");
    	}
	}
	
	@Override
	public void runNow () {
		super.run();
	}

}
