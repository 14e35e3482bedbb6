package com.ralnoro.finance.fraud.analysis.rtm;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Starts the real-time (RTM) server on its own thread: it listens on netty.rtm.port.txt (the port
 * given to the start is the HTTP server's) and streams each row it receives to the actions.
 */
public class NettyRtmConnector extends AbstractConnector {
	private static final Logger logger = Logger.getLogger(NettyRtmConnector.class);

	public NettyRtmConnector(ApplicationInitializer init, boolean allConnectorsRunning, String portValue,
			List<AbstractAction> actions) {
		super(init, allConnectorsRunning, actions);
	}

	@Override
	public ConnectorType getConnectorType() {
		return ConnectorType.NETTY_RTM_MODULE;
	}

	@Override
	protected void runConnector() throws Exception {
		logger.info("Starting [RTM] Connector...");
		new NettyRtmServer(getInit(), isAllConnectorsRunning(), getConnectorType(), getActions()).startUp();
	}
}
