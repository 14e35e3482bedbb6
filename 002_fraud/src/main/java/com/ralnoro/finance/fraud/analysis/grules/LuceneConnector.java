/*
 * Connector that starts a non-interactive `LuceneIndexServer`, depending on whether it is enabled
 * and whether all connectors run together. The server starts only when the enabled flag for
 * `LUCENE_CLIENT` equals the all-connectors-running flag. It is skipped when exactly one of the
 * two is true.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public class LuceneConnector extends AbstractConnector {

	private static final Logger logger = Logger.getLogger((LuceneConnector.class));
	

	public LuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}


	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.LUCENE_CLIENT;
	}
		
	@Override
	protected void runConnector() throws Exception {
		logger.info(
				"Starting [GuidedRules] Connector");
		final LuceneIndexServer server = new LuceneIndexServer(getInit(), super.isAllConnectorsRunning(), getConnectorType(), getActions());
		// Same as enabled != allConnectorsRunning. For example, enabled true with bundle false is
		// skipped, while enabled false with bundle true is also skipped. Both true, or both false,
		// proceed to startUp.
		if (server.isEnabled(this.getConnectorType()) && !super.isAllConnectorsRunning() ||
				!server.isEnabled(this.getConnectorType()) && super.isAllConnectorsRunning()   ) {
			logger.info(
					"[GuidedRules] Connector is DISABLED (possibly multiple connectors running)");
		} else {
			//proceed
			server.startUp();
			// The bundle flag is logged to show which mode allowed startup.
			logger.info(
					"Started [GuidedRules] Connector...(bundle:" + super.isAllConnectorsRunning() + ")");
		}
	}
	
	@Override
	public void runNow(){
		super.run();
	}
}
