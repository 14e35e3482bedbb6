/*
 * Base for connectors that run on their own thread: a subclass supplies its type and runConnector,
 * and run wraps that call so any Exception is logged instead of escaping the thread. The
 * initializer, all-connectors flag and action list are fixed at construction and only handed to
 * subclasses.
 */
package com.ralnoro.finance.fraud.analysis.connectors;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractConnector implements Runnable {
	private static final Logger logger = Logger.getLogger(AbstractConnector.class);

	private final ApplicationInitializer init;
	private final boolean allConnectorsRunning;
	private final List<AbstractAction> actions;
	

	public AbstractConnector(final ApplicationInitializer init,final  boolean allConnectorsRunning,  final List<AbstractAction> actions) {
		this.init = init;
		this.allConnectorsRunning = allConnectorsRunning;
		this.actions = actions;
	}

	protected ApplicationInitializer getInit() {
		return init;
	}

	protected boolean isAllConnectorsRunning() {
		return allConnectorsRunning;
	}
	
	public abstract ConnectorType getConnectorType();

	protected List<AbstractAction> getActions() {
		return actions;
	}

	@Override
	public void run() {
		// Only Exception is caught; an Error thrown by runConnector still ends the thread
		// uncaught.
		try {
			runConnector();
		} catch (Exception e) {
			// log it
			logger.error(e.getLocalizedMessage(), e);

		}
	}

	protected abstract void runConnector() throws Exception;

	public void runNow() {
		// The thread is named from the type's short name, e.g. ELASTICSEARCH_CLIENT gives
		// escConnector.
		new Thread(this, this.getConnectorType().typeName() + "Connector").start();
	}
}
