/*
 * Runs the console variant of the Lucene client connector. `runConnector` builds a `CliTAServer`
 * from this connector's initializer, bundle flag, connector type and action list, then starts it.
 * That server's `startUp` blocks reading console commands, so the "Started" message is logged only
 * after the user types exit or input ends.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class CliLuceneConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger((CliLuceneConnector.class));
	

	public CliLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}


	@Override
	public ConnectorType getConnectorType() {
		// Reports the same type as `LuceneConnector`, so both connectors share the `LUCENE_CLIENT`
		// enable setting.
		return ConnectorType.LUCENE_CLIENT;
	}
		
	@Override
	protected void runConnector() throws Exception{
		logger.info(
			"Starting CLI Luc. Connector...");
		// Unlike `LuceneConnector`, no enabled/bundle check is made here; the server is always
		// started.
		CliTAServer tas = new CliTAServer(getInit(), super.isAllConnectorsRunning(), getConnectorType(), getActions());
		tas.startUp();
		logger.info(
				"Started CLI Luc. Connector...");
	}
	
	@Override
	public void runNow(){
		super.run();
	}
}
