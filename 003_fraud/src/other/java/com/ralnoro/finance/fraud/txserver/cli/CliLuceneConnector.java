/*
 * Connector of the LUCENE_CLIENT type that, when run, builds a CliTAServer from the initializer,
 * the combined-mode flag, its connector type and the shared action list, and starts it.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.AbstractConnector;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Starts the CLI server.
 */
public class CliLuceneConnector extends AbstractConnector {
    private static final Logger logger = Logger.getLogger(CliLuceneConnector.class);

    public CliLuceneConnector(ApplicationInitializer init, boolean allConnectorsRunning, List<AbstractAction> actions) {
        super(init, allConnectorsRunning, actions);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.LUCENE_CLIENT;
    }

    @Override
    protected void runConnector() throws Exception {
        logger.info("Starting CLI Luc. Connector...");
        CliTAServer tas = new CliTAServer(getInit(), super.isAllConnectorsRunning(), this.getConnectorType(), getActions());
        tas.startUp();
        logger.info("Started CLI Luc. Connector...");
    }

    @Override
    public void runNow() {
        // Hands control to the base class run rather than calling runConnector directly.
        super.run();
    }
}
