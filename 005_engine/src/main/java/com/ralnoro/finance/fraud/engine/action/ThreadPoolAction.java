/*
 * Runs each transaction's configured action asynchronously on a `ThreadPoolExecutor` whose queue
 * must be a `HybridQueue`. `execute` attaches the action and timing stats to the transaction and
 * submits it. `start` installs a rejection handler, gives the queue's disk part a transaction
 * factory if it lacks one, and starts the queue and both child actions. Work is deferred until the
 * engine reports initialization complete: then queued items are restored from disk, worker threads
 * are started, and database connectivity changes begin gating the queue. `start` and `shutdown`
 * each run at most once.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.HybridQueue;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.OSETransactionFactory;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.FutureTasks;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.beans.ConstructorProperties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;

public class ThreadPoolAction extends Action implements SqlDatabase.Listener
{
	private final ThreadPoolExecutor executor;
	private final Action executeAction;
	private final Action rejectAction;
	private final SqlDatabase database;
	private final AtomicLong rejectCount = new AtomicLong();
	private final ElapsedTimeStats elapsedTimeStats;

	/**
	 * Volatile flags that make `start` and `shutdown` idempotent; both methods are also
	 * synchronized.
	 */
	private volatile boolean started, shutdown;

	/**
	 * @param executor the executor for the transactions, {@link HybridQueue}
	 * must be used for the work queue
	 * @param executeAction the action executed for each submitted transaction
	 * @param rejectAction the action for transactions rejected by the executor
	 */
	@ConstructorProperties({"executor", "executeAction", "rejectAction", "database"})
	public ThreadPoolAction(ThreadPoolExecutor executor, Action executeAction, Action rejectAction,
			SqlDatabase database)
	{
		this.executor = executor;
		this.executeAction = executeAction;
		this.rejectAction = rejectAction;
		this.database = database;

		// Both checks reject bad executor setups at construction with a `ConfigurationException`.
		// Later code relies on the `HybridQueue` check, as `databaseConnectivityChanged` casts the
		// queue without testing it.
		if (executor.allowsCoreThreadTimeOut())
			throw new ConfigurationException("allowsCoreThreadTimeOut not supported");

		if (!(executor.getQueue() instanceof HybridQueue<?>))
		{
			throw new ConfigurationException("a HybridQueue must be used");
		}

		elapsedTimeStats = new ElapsedTimeStats("Walk", "Elapsed times and error count.");
	}

	public ElapsedTimeStats getElapsedTimeStats()
	{
		return elapsedTimeStats;
	}

	@Override
	public void accept(Stat.Visitor v)
	{
		if (executor.getQueue() instanceof HybridQueue<?>)
			((HybridQueue<?>)executor.getQueue()).accept(v);

		executeAction.accept(v);
		rejectAction.accept(v);
		v.visit(elapsedTimeStats);
	}

	@Override
	public synchronized void start(StartContext ctx) throws Exception
	{
		if (started) return;

		// `submit` wraps the transaction in a `FutureTask`, so the handler unwraps it to recover
		// the original transaction. It then counts the rejection and runs `rejectAction` on the
		// thread that attempted the submission.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler()
			{
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
				{
					rejectCount.incrementAndGet();
					Object t = FutureTasks.findRealTask((FutureTask<?>)r);
					rejectAction.execute((ServerTransaction)t);
				}
			});

		BlockingQueue<?> q = executor.getQueue();

		if (q instanceof HybridQueue<?>)
		{
			HybridQueue<?> hq = (HybridQueue<?>)q;

			// A factory already configured on the disk part is kept, and one is created here only
			// when it is absent.
			if (hq.disk.transactionFactory == null)
			{
				OSE ose = ((ServerContext)ctx).ose;
				hq.disk.setTransactionFactory(createTransactionFactory(ose));
			}

			hq.start((ServerContext)ctx);
		}

		executeAction.start(ctx);
		rejectAction.start(ctx);

		((ServerContext)ctx).ose.addListener(new OSE.Listener()
			{
				@Override
				public void initializationComplete(OSE ose)
				{
					BlockingQueue<?> q = executor.getQueue();

					if (q instanceof HybridQueue<?>)
						((HybridQueue<?>)q).restoreInMemFromDisk();

					executor.prestartAllCoreThreads();
					database.addListener(ThreadPoolAction.this);
				}
			});

		started = true;
	}

	private Factory<ServerTransaction> createTransactionFactory(OSE ose)
	{
		// The raw cast adapts `TransactionContext.Factory` to the `Factory<TransactionContext>`
		// type that `OSETransactionFactory` expects.
		Factory<TransactionContext> f = (Factory) new TransactionContext.Factory();

		return new OSETransactionFactory(f, ose, executeAction)
			{
				@Override
				public ServerTransaction create()
				{
					// Transactions rebuilt from the disk queue receive `executeAction` and a fresh
					// context. They resolve their multi-org by name against the current metadata
					// view.
					ServerTransaction rv = new ResurrectedTransaction(ose, executeAction);
					rv.context = contextFactory.next();
					return rv;
				}

				class ResurrectedTransaction extends ServerTransaction
				{
					public ResurrectedTransaction(OSE ose, Action executeAction)
					{
						super(ose, executeAction);
					}

					@Override
					@CheckForNull
					protected MultiOrg getMultiOrg(CharSequence nm)
					{
						return ose.metadataService.getView().getMultiOrg(nm);
					}
				}
			};
	}

	@Override
	public synchronized void shutdown()
	{
		// Shutdown removes the database listener and stops the executor from accepting tasks
		// before shutting down the queue and then both child actions.
		if (shutdown) return;

		super.shutdown();

		database.removeListener(this);
		executor.shutdown();

		if (executor.getQueue() instanceof HybridQueue<?>)
			Services.shutdown((HybridQueue<?>)executor.getQueue());

		Services.shutdown(executeAction);
		Services.shutdown(rejectAction);

		shutdown = true;
	}

	@Override
	public void execute(Transaction txn)
	{
		ServerTransaction stxn = (ServerTransaction)txn;
		// The transaction carries its action and stats object into the executor, which runs it as
		// the submitted task.
		stxn.executeAction = executeAction;
		stxn.executeActionStat = elapsedTimeStats;

		executor.submit(stxn);
	}

	/**
	 * When the database becomes unavailable, taking from the queue is disabled, so submitted
	 * transactions wait in the queue until connectivity returns.
	 */
	@Override
	public void databaseConnectivityChanged(boolean available)
	{
		((HybridQueue<?>)executor.getQueue()).enableTake(available);
	}
}
