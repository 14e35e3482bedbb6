/*
 * Builds the index server on top of TAServer. The base constructor runs init, which creates the
 * index session factory from the loaded configuration, and only then are the command actions built
 * around that factory, the DAO and the configuration. A shutdown hook stops the server when the
 * JVM exits. startUp wires a facet-index cron action over every known transaction type into a bean
 * from the initializer, then either runs that bean on its own thread or runs the action once
 * read-only.
 */
package com.ralnoro.finance.fraud.txserver.cli;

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
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LuceneIndexServer extends TAServer {
	private static final String INDEXER = "Indexer";
	private static final Logger trace = Logger.getLogger(LuceneIndexServer.class);
	/**
	 * Set by init during the super constructor call. It has no initializer, so its value survives
	 * after super returns; giving it one would reset it to null before the actions are built.
	 */
	private IndexSessionFactory factory;
	
	/**
	 * Filled in the constructor in a fixed order, after the base constructor has already run init.
	 */
	protected final List<AbstractAction> actions = new ArrayList<AbstractAction>();
	private TaxoIndexActionSpringCron cron;
	
	public LuceneIndexServer(ApplicationInitializer ai, boolean allConnectorsRunning) throws DbException {
		super(ai, allConnectorsRunning);
		actions.add(new FindAction(getFactory()));
		actions.add(new IndexAction(getFactory(), getTxDAO(), getConfiguration()));
		actions.add(new TaxoFindAction(getFactory()));
		actions.add(new TaxoIndexAction(getFactory(), getTxDAO(), getConfiguration()));
		actions.add(new CountAction(factory, this.getTxDAO(), this.getConfiguration()));
		actions.add(new StatsAction(factory, this.getTxDAO(), this.getConfiguration()));

		
		// Registered once per server instance. The hook calls stop, which subclasses implement.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
		
	}
	
	private class ShutdownHookThread extends Thread {
		private final TAServer server;

		public ShutdownHookThread(TAServer taServer) {
			this.server = taServer;
		}
		
		@Override
		public void run() {
			trace.info("Server shutting down...");
			server.stop();
			trace.info("Server shut down");
		}
	}
	
	protected IndexSessionFactory getFactory() {
		return this.factory;
	}
	
	/**
	 * Base init runs first so that getConfiguration returns the loaded configuration before the
	 * factory is built from it.
	 */
	protected void init() throws DbException {
		super.init();
		this.factory = new IndexSessionFactory(getConfiguration());
		
		trace.info("index.location:" + this.getConfiguration().getIndexLocation());
		trace.info("index.ram.size:" + this.getConfiguration().getRamSizeMB());
		trace.info("analyzer:" + this.getConfiguration().getAnalyzer());
	}
	
	public void startUp() throws IndexException {
		// The cron bean comes from the initializer and gets a new action over a copy of every
		// transaction type in the model.
		this.cron = this.getInitializer().getBean(TaxoIndexActionSpringCron.class);
		List<TransactionType> list = new ArrayList<TransactionType>(getApplication().getTypeModel().getTransactionTypeModel().getAll());
		
		TaxoIndexActionCron cronAction = new TaxoIndexActionCron(this.factory, getTxDAO(), this.getConfiguration(), list);
		this.cron.setCronAction(cronAction);
		// When initiate returns true, the cron bean runs on a separate thread named Indexer and
		// startUp returns at once; otherwise readOnlyRun runs on the caller's thread.
		if (cronAction.initiate()) {
			Thread thr = new Thread(this.cron);
			thr.setName(INDEXER);
			thr.start();
		} else
			cronAction.readOnlyRun();
	}

}
