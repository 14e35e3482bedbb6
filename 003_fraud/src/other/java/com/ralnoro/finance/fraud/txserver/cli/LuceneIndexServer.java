/*
 * Base for servers that expose a Lucene index through actions, with a constructor that registers a
 * shutdown hook calling stop on the concrete server. startUp first runs init, which registers
 * fields, creates the IndexSessionFactory and appends six index actions to the shared action list.
 * It then wires a TaxoIndexActionCron into the TaxoIndexActionSpringCron bean, which either runs
 * on its own named thread or, if it does not initiate, runs once read-only. The HTTP and console
 * servers call this start-up before serving, so the factory and actions exist by then.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.cli.actions.CountAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.FindAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.IndexAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.StatsAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoFindAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexAction;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexActionCron;
import com.ralnoro.finance.fraud.txserver.cli.actions.TaxoIndexActionSpringCron;
import com.ralnoro.finance.fraud.txserver.common.ApplicationInitializer;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneConfiguration;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LuceneIndexServer extends TAServer {
	private static final String INDEXER = "Indexer";
	private static final Logger trace = Logger.getLogger(LuceneIndexServer.class);
	private IndexSessionFactory factory;
	private TaxoIndexActionSpringCron cron;

	/**
	 * Constructor
	 * @param ai bean factory initializer
	 * @param allConnectorsRunning whether all connectors are running
	 * @param connectorType the connector type
	 * @param actions the action objects 
	 * @throws DbException 
	 */
	public LuceneIndexServer(ApplicationInitializer ai, boolean allConnectorsRunning, ConnectorType connectorType, List<AbstractAction> actions) throws DbException{
		// LuceneConfiguration.class is passed to TAServer as the configuration type, which
		// getConfiguration relies on when it casts.
		super(ai, allConnectorsRunning, LuceneConfiguration.class, connectorType, actions);
        // The hook calls stop through the overriding subclass, so each server type decides its own
        // shutdown, while the base stop does nothing.
        Runtime.getRuntime().addShutdownHook (new ShutdownHookThread(this));
	}
	private class ShutdownHookThread extends Thread {
		private final TAServer server;

		public ShutdownHookThread(TAServer server) {
			this.server = server;
		}
		@Override
		public void run() {
			trace.info("Server shutting down...");
			this.server.stop();
			trace.info("Server shut down");
		}

	}
	protected IndexSessionFactory getFactory() {
		return factory;
	}
	protected LuceneConfiguration getConfiguration(){
		return (LuceneConfiguration)super.getTASConfiguration();
	}
	@Override
	public void stop() {
	}
	/**
	 * Init all the action objects which get external dependencies from the super (TAServer) class
	 */
	@Override
	protected void init() throws DbException {
		super.init();
		// The order is registration, then all fields starting from an empty String-checked list,
		// then custom fields from the include list. The factory is built only afterwards from the
		// same configuration.
		getConfiguration().callOnRegisterFields();
		super.initAllFields(Collections.checkedCollection(new ArrayList<String>(0), String.class));
		super.initCustomFields(getConfiguration().getIncludeIndexFields(), false);
		// The factory must exist before the actions below are created, because each one receives
		// it.
		this.factory = new IndexSessionFactory(this.getConfiguration());
		trace.info("index.location:"+getConfiguration().getIndexLocation());
		trace.info("index.ram.size:"+getConfiguration().getRamSizeMB());
		trace.info("analyzer:"+getConfiguration().getAnalyzer());
		// Actions are appended to the list returned by getActions, so that list must be mutable.
		// Actions passed to the constructor stay ahead of these six, and each further init call
		// appends another six.
		getActions().add(new FindAction (this.getFactory(), getConfiguration()));
		getActions().add(new IndexAction(this.getFactory(), this.getTxDAO(), getConfiguration(), getApplication().getTypeModel()));
		getActions().add(new TaxoFindAction (this.getFactory(), getConfiguration()));
		getActions().add(new TaxoIndexAction(this.getFactory(), this.getTxDAO(), getConfiguration(), getApplication().getTypeModel()));
		getActions().add(new CountAction(this.factory, this.getTxDAO(), getConfiguration()));
		getActions().add(new StatsAction(this.factory, this.getTxDAO(), getConfiguration()));		
	}
	/**
	 * Starts a separate indexer thread if the cron action initiates, otherwise runs it read-only
	 * 
	 * @throws IndexException
	 */
	@Override
	public void startUp() throws IndexException, DbException  {
		init();
		//TODO: reference this thread in an action
		this.cron = getInitializer().getBean(TaxoIndexActionSpringCron.class);
		// The cron action gets a copy of all transaction types in the type model.
		List<TransactionType> list = new ArrayList<TransactionType>(getApplication().getTypeModel().getTransactionTypeModel().getAll());
		// This TaxoIndexAction is a separate instance from the one in the action list, sharing the
		// same factory, DAO and configuration.
		TaxoIndexAction action = new TaxoIndexAction(this.factory, getTxDAO(), getConfiguration(), getApplication().getTypeModel());
	    TaxoIndexActionCron cronAction = new TaxoIndexActionCron(this.factory, action, getConfiguration(), list);
	    this.cron.setCronAction(cronAction);
	    // If initiate returns true, the bean runs on a thread named Indexer and startUp returns at
	    // once. Otherwise readOnlyRun executes on the calling thread before startUp returns.
	    if (cronAction.initiate()){
	    	Thread thr = new Thread(this.cron);
	    	thr.setName(INDEXER);
	    	thr.start();
	    }
	    else
	        cronAction.readOnlyRun();
	}
}
