/*
 * Lucene-backed index server. At startup it registers the index fields, creates the session
 * factory, and appends the find, index, taxonomy, count and stats actions to the shared action
 * list. It then either builds the taxonomy index on a background thread named lu-indexer, when the
 * primary schema directory is absent, or only checks and primes the existing index on the calling
 * thread. A JVM shutdown hook calls `stop`, which subclasses may override.
 */
package com.ralnoro.finance.fraud.analysis.grules;

import com.ralnoro.finance.fraud.analysis.actions.AbstractAction;
import com.ralnoro.finance.fraud.analysis.components.IndexServer;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.exceptions.ASComponentException;
import com.ralnoro.finance.fraud.analysis.grules.actions.CountAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.FindAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.IndexAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.StatsAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.TaxoFindAction;
import com.ralnoro.finance.fraud.analysis.grules.actions.TaxoIndexAction;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneConfiguration;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class LuceneIndexServer extends IndexServer {
	private static final String INDEXER = "lu-indexer";
	private static final Logger trace = Logger.getLogger(LuceneIndexServer.class);
	private IndexSessionFactory factory;
	/**
	 * Spring-managed scheduler bean fetched at startup; it also receives the cron action that
	 * drives periodic rebuilds.
	 */
	private TaxoIndexActionSpringCron cron;
	
	public LuceneIndexServer(final ApplicationInitializer ai, final boolean allConnectorsRunning, ConnectorType connectorType, final List<AbstractAction> actions) {
		super(ai, allConnectorsRunning, LuceneConfiguration.class, connectorType, actions);
		// The hook calls `stop()` through dynamic dispatch, so a subclass override such as
		// `CliTAServer`'s configuration shutdown runs at JVM exit. Here it does nothing.
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(this));
	}

	private class ShutdownHookThread extends Thread{
		private final LuceneIndexServer server;
		
		public ShutdownHookThread(final LuceneIndexServer server){
			this.server = server;
		}
		
		public void run(){
			trace.info("Server shutting down...");
			server.stop();
			trace.info("Server shut down");
		}
	}
	
	/**
	 * Stays null until `init` runs, so actions built before then would get no factory.
	 */
	protected IndexSessionFactory getFactory() {
		return factory;
	}


	protected LuceneConfiguration getConfiguration() {
		return (LuceneConfiguration) super.getConfiguration();
	}
	
	
	public void stop()
	{
	}
	

	@Override
	protected void init() throws ASComponentException {
		super.init();
		//Lucene-specific
		getConfiguration().callOnRegisterFields();
		// All-fields setup is given an empty, type-checked String collection. Only the configured
		// include-index fields feed the RUA (flag true) and custom (flag false) field setup.
		super.initAllFields(Collections.checkedCollection(new ArrayList<String>(0), String.class));
		super.initRUAFields(getConfiguration().getIncludeIndexFields(), true);
		super.initCustomFields(getConfiguration().getIncludeIndexFields(), false);
		this.factory = new IndexSessionFactory(getConfiguration());
		trace.info("index.location:"+getConfiguration().getIndexLocation());
		trace.info("index.ram.size:"+getConfiguration().getRamSizeMB());
		trace.info("analyzer:" + getConfiguration().getAnalyzer());
		// Six actions are appended on each call, so calling init twice would register each action
		// twice. CLI option setup also reads this list.
		getActions().add(new FindAction( getFactory(), getConfiguration() ));
		getActions().add(new IndexAction( getFactory(), getTxDAO(), getConfiguration(),  getApplication().getTypeModel() ));
		getActions().add(new TaxoFindAction( getFactory(), getConfiguration() ));
		getActions().add(new TaxoIndexAction( getFactory(), getTxDAO(), getConfiguration(),  getApplication().getTypeModel() ));
		getActions().add(new CountAction( factory, getTxDAO(), getConfiguration() ));
		getActions().add(new StatsAction( factory, getTxDAO(), getConfiguration() ));
	}

	@Override
	public void startUp() throws ASComponentException {
		this.init();
		// build the index in the background if none exists yet, otherwise only check and prime the existing one
		cron = getInitializer().getBean( TaxoIndexActionSpringCron.class );		
		// Copies every transaction type. `TaxoIndexActionCron` then keeps only indexable tables,
		// one type per table.
		final List<TransactionType> list = new ArrayList<TransactionType>( getApplication().getTypeModel().getTransactionTypeModel().getAll() );
		// A separate `TaxoIndexAction` from the one in the action list, used only by the cron
		// path.
		TaxoIndexAction action = new TaxoIndexAction(factory, getTxDAO(), getConfiguration(),  getApplication().getTypeModel());
		final TaxoIndexActionCron cronAction = new TaxoIndexActionCron(factory, action, getConfiguration(), list);
		cron.setCronAction(cronAction);
		// True when the primary schema directory does not exist. The build then runs off-thread so
		// startup does not wait for it; otherwise the existing index is checked and primed
		// synchronously.
		if(cronAction.initiate()) {
			Thread thr = new Thread(cron);
			thr.setName( INDEXER );
			thr.start();		
		} else {
			cronAction.readOnlyRun();
		}
		
	}
}
