/*
 * Pulls request messages from an MQ queue with config.threadCount reader threads, decodes each
 * into a ServerTransaction and submits it to the runtime. Replies are written back through pooled
 * MQSubmitChannel objects, each holding its own queue manager connection to the reply queue; no
 * pool and no replies exist when the reply queue name is empty. The call order is start (codec,
 * thread factory, stat names), then enable (reply pool and readers); disable and prepareToShutdown
 * stop the readers, and shutdown closes the pool and the action. A queue-depth statistic keeps a
 * separate connection that it opens lazily for inquiries.
 */
package com.ralnoro.finance.fraud.engine;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finance.fraud.engine.client.TransactionExecutionException;
import com.ralnoro.finance.fraud.engine.client.io.OSEChannel;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueException;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueInputStream;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueOutputStream;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionCodec;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MQConnector extends Connector {

	/**
	 * Created with getClass, so log output carries the concrete subclass name.
	 */
	protected final Logger          logger;

	/**
	 * Built in start; startReaderThreads uses it, so enable has to come after start.
	 */
	private NamedThreadFactory      readerThreadFactory;

	/**
	 * Stays null when no reply queue is configured, and readers then attach no client channel.
	 */
	protected Pool<MQSubmitChannel> channelPool         = null;
	private MessageAPIEncoding      messageApiEncoding;
	protected MessageCodec          codec;
	/**
	 * Readers from the latest enable; cleared by disable and prepareToShutdown.
	 */
	private MQTransactionReader[]   runnables;
	protected final MQConnectorConfig            config;
	/**
	 * Supplies the queue manager, the inbound queue name, the open options and the failover poll
	 * interval.
	 */
	final MessageQueueConfig        queueConfig;

	
	/**
	 * When true, readers connect lazily and keep polling until the queue manager
	 * is reachable, without logging the failed connection attempts.
	 */
	boolean pollMQAtStartup = false;
	/**
	 * This is a CountStatistic that reports the depth of the inbound MQ queue
	 * defined by {@link #queueConfig}
	 */
	private final CountStatistic    queueDepthStat      = new CountStatistic("", false, null) {

		// A connection owned only by this statistic, separate from those of the readers and reply
		// channels.
		private MQQueueManager queueManager;
		private MQQueue queue;	

		@Override
		protected synchronized long value() {
			try {
				// Connects on the first read, and again after any failure has cleared the fields.
				if (queue==null)  {
					queueManager = createQueueManager();
					// 32: open for inquire
					queue = queueManager.accessQueue(queueConfig.queueName,32);
				}
				return queue.getCurrentDepth();
			} catch (Throwable e) {
				logger.info("can't get queue depth",e);
				if (queueManager!=null) {
					try {
						queueManager.disconnect();
					} catch (Throwable e1) {
						logger.debug("disconnect failed", e1);
					}
					this.queueManager=null;
					this.queue = null;
				}
				return 0L;
			}
		}
	};

	/**
	 * Constructor
	 */
	public MQConnector() {
		logger = Logger.getLogger(getClass());
		config = new MQConnectorConfig();
		queueConfig = new MessageQueueConfig();
	}

	@Override
	protected void updateStatNames() {
		// With manager "QM1", reply queue "RP" and inbound queue "RQ" the names become "QM1.RP
		// Reply" and "QM1.RQ Received".
		String s = queueConfig.queueManager+".";
		replyStat.setName(s+config.replyQueueName+replyStat.getName());
		recvStat.setName(s+queueConfig.queueName+recvStat.getName());
	}

	@Override
	public void accept(Stat.Visitor visitor) {
		super.accept(visitor);
		// Adds the queue depth to the statistics already visited by Connector.
		visitor.visit(queueDepthStat);
	}

	public Stat getQueueDepthStat() {
		return queueDepthStat;
	}

	MQQueueManager createQueueManager() throws MQException {
		// Every call opens a new connection; readers, reply channels and the depth statistic each
		// get their own.
		return queueConfig.newQueueManager();
	}

	public MQConnectorConfig getConfig() {
		return config;
	}

	public MessageQueueConfig getMessageQueueConfig() {
		return queueConfig;
	}

	public void setPollMQAtStartup(boolean pollMQAtStartup) {
		this.pollMQAtStartup = pollMQAtStartup;
	}

	/**
	 * Stops the {@link MQTransactionReader}s.
	 */
	public void prepareToShutdown() {
		// Stops only the readers; the reply pool stays open until shutdown so replies can still go
		// out.
		Services.shutdown((Shutdownable[])runnables);
		runnables = null;
	}

	public synchronized void shutdown() {
		Services.shutdown(channelPool);
		channelPool = null;
		super.shutdown();
	}

	@Override
	public synchronized void start(ServerContext ctx) throws Exception {
		// Connector.start runs updateStatNames, which reads the queue names, so the configuration
		// has to be complete before start.
		super.start(ctx);
		OSE ose = ctx.ose;
		messageApiEncoding = ose.messageApiEncoding;
		codec = new MessageCodec(TransactionCodec.NAKED,this.messageApiEncoding);

		final String nm = getName();
		// Reader threads are named after, and grouped under, the bracketed connector name.
		ThreadGroup tg = new ThreadGroup(nm);
		readerThreadFactory = new NamedThreadFactory(nm,true,tg);

		// A name already set is kept; otherwise it reads like "QM1.RQ Current MQ Queue Depth".
		if (queueDepthStat.getName().isEmpty()) {
			String s = queueConfig.queueManager+"."+queueConfig.queueName;
			queueDepthStat.setName(s+" Current MQ Queue Depth");
		}
	}

	/**
	 * Attached by an {@link MQTransactionReader} to a transaction; hands the reply to an
	 * {@link MQSubmitChannel} that sends it back to the client.
	 * 
	 */
	public class MQClientChannel extends OSEChannel {

		public final MQMessage mqMessage;

		MQClientChannel(MQMessage msg) {
			mqMessage = msg;
		}

		@Override
		public void submit(Object message) throws InterruptedException {
			// The checked-out channel goes back into the pool in MQSubmitChannel.submit's finally
			// block.
			MQSubmitChannel channel = channelPool.next();
			// The request message is reused as the reply buffer, because submit clears it and
			// writes the reply into it.
			channel.message = mqMessage;
			channel.submit(message);
		}

		@Override
		public void close() {}

		@Override
		public boolean isValid() {
			return true; // can't detect invalid channels until we submit a reply
		}

	}

	/**
	 * A channel that encodes a transaction as a reply message and puts it on the
	 * reply queue when {@link #submit(Object)} is called.
	 */
	protected class MQSubmitChannel extends OSEChannel implements Shutdownable {
		/**
		 * Set by MQClientChannel before each submit.
		 */
		MQMessage message;
		/**
		 * Each channel owns its connection, and close disconnects it.
		 */
		private final MQQueueManager queueManager;
		private final MQQueue responseQueue;

		MQSubmitChannel(MessageCodec codec, MQQueueManager queueManager, MQQueue responseQueue) {
			super(codec);
			this.queueManager = queueManager;
			this.responseQueue = responseQueue;
		}


		@Override
		public void close() {
			try {
				if (queueManager!=null) {
					queueManager.disconnect();
				}
			} catch (MQException e) {
				logger.warn("Could not disconnect queue manager cleanly",e);
			}
		}


		@Override
		public void submit(Object o)  {
			Transaction currentTransaction = (Transaction)o;
			final long t = replyStat.nanoTime();
			// The channel goes back into the pool unless an MQ error has ended its connection.
			boolean recycleChannel = true;
			try {
				if (responseQueue==null) {
					throw new MessageQueueException("A response queue has not been configured for this connector");
				}

				// Empties the request body so the encoded reply takes its place in the same
				// MQMessage.
				message.clearMessage();
				codec.transactionCodec.encode(new MessageQueueOutputStream(message),currentTransaction, replyMessageContent);
				responseQueue.put(message);
				replyStat.addElapsedTime(t);
			} catch (IOException e) {
				replyStat.error(e);
				throw new MessageQueueException("Error encountered returning response",e);
			} catch (MQException e) {
				// An MQ error closes and discards the channel so the pool cannot hand out the
				// broken connection; after an encoding IOException the connection is intact, so
				// the channel is recycled.
				replyStat.error(e);
				recycleChannel = false;
				close();
				throw new MessageQueueException("Error encountered returning response",e);
			} finally {
				// Runs on success and on every caught error, returning or discarding the channel
				// exactly once.
				if (recycleChannel) {
					channelPool.recycle(this);
				} else {
					channelPool.discard(this);
				}
			}

		}

		@Override
		public void shutdown() {
			close();
		}


		@Override
		public boolean isValid() {
			// Reports whether this channel's own queue manager is still connected.
			return queueManager.isConnected();
		}
	}

	/**
	 * Instances listen for messages on an inbound queue and invoke the runtime.
	 */
	class MQTransactionReader implements Runnable,Shutdownable {

		/**
		 * Both stay null until reconnect succeeds; with startup polling the first connection is
		 * made inside run.
		 */
		private MQQueueManager queueManager = null;
		private MQQueue requestQueue = null;
		boolean running = true;

		protected MQTransactionReader() throws MQException {
			// An eager connection makes a failure show up in startReaderThreads instead of inside
			// the thread.
			if (!pollMQAtStartup) {
				reconnect();
			}
		}

		/**
		 * The old connection is dropped first; failures to do so are logged and otherwise ignored.
		 */
		private void reconnect() throws MQException {
			try {
				if (queueManager!=null) queueManager.disconnect();
			} catch (MQException e) {
				logger.warn("Could not close queue manager cleanly",e);
			}

			queueManager = createQueueManager();
			requestQueue = queueManager.accessQueue(queueConfig.queueName,queueConfig.options);
		}

		protected void setClientChannel(ServerTransaction txn, MQMessage msg) {
			if (MQConnector.this.channelPool!=null) {
				txn.clientChannel = new MQClientChannel(msg);
			}
		}

		public void run() {
			int waitCounter = 0;
			int timeoutsBeforeLogging = 10;
			final int timeoutLoggingScaleFactor = config.waitLoggingBackoffFactor;
			while(running) {
				try {
					// One permit is taken before every get, including gets that time out.
					throttle.acquire();

					if (queueManager==null) {
						assert pollMQAtStartup;
						reconnect();
					}

					MQMessage message = new MQMessage();
					MQGetMessageOptions mqOptions = new MQGetMessageOptions();
					// 8193: wait for a message, fail if the queue manager is quiescing
					mqOptions.options = 8193;
					// waitInterval is in seconds; the default 5 gives a 5000 ms wait.
					mqOptions.waitInterval = config.waitInterval * 1000;
					requestQueue.get(message, mqOptions);
					// Any received message resets the idle-logging backoff.
					waitCounter = 0;
					timeoutsBeforeLogging = 10;
					// A parse failure ends up in the Throwable handler below, is logged, and the
					// loop moves on to the next message.
					ServerTransaction txn  = transactionFactory.next();
					if (!codec.decode(new MessageQueueInputStream(message),txn)) {
						throw new TransactionExecutionException("Could not parse transaction");
					}
					setClientChannel(txn,message);
					submitToExecutor(txn);
				} catch(MQException t) {
					// After shutdown, MQ errors are ignored and the loop ends.
					if (running) {
						// 2033: no message available within the wait interval
						if (t.reasonCode==2033 ) {
							// With a 5 s interval and factor 2, logging happens at the 10th
							// timeout (50 s), then at the 20th (100 s), then at the 40th (200 s);
							// if the multiplication overflows to a value below 1, or the factor is
							// 0, logging stops.
							waitCounter++;
							if (waitCounter % timeoutsBeforeLogging == 0) {
								timeoutsBeforeLogging *= timeoutLoggingScaleFactor;
								if (timeoutsBeforeLogging < 1) timeoutsBeforeLogging = Integer.MAX_VALUE;
								if (logger.isInfoEnabled())
									logger.info("MQConnector has not received a message in "+(waitCounter * config.waitInterval) + " seconds.");
							}
							continue;
						}

						// The manager is null only if no connection was ever made, which is the
						// startup-polling case, so the warning is skipped there.
						if (queueManager!=null) {
							logger.warn("Encountered an error in JMS, closing this channel",t);
						}

						// Retries every failoverManagerPollIntervalMillis until it reconnects or
						// shutdown clears running.
						while(true) {
							if (!running) break;

							try {
								reconnect();
								break;
							} catch (MQException e) {
								try {
									Thread.sleep(queueConfig.failoverManagerPollIntervalMillis);
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
								}

								if (!pollMQAtStartup) {
									logger.warn("Encountered error connecting to queue manager",e);
								}
							}
						}
					}
				} catch(Throwable t) {
					// Any other failure is logged and the loop goes on.
					logger.warn("Encountered an unexpected exception",t);
				}
			}
		}

		@Override
		public void shutdown() {
			// Repeated calls do nothing.
			if (!running) return;
			running = false;
			// This reader never connected.
			if (queueManager==null) return;
			try {
				// Any MQException that run receives after this point is ignored, because running
				// is already false.
				queueManager.disconnect();
			} catch (MQException e) {
				logger.warn("Could not close queue manager cleanly",e);
			}
		}
	}


	/**
	 * Create a pool of channels that can be responded to.  
	 * @return a pool of channels, or null when no reply queue is configured.
	 */
	private Pool<MQSubmitChannel> createReplyChannelPool() {
		// An empty name means no pool, so transactions get no client channel and no replies are
		// sent.
		if (config.replyQueueName.isEmpty()) { return null; }

		// The pool calls create when it needs a channel; each channel opens its own manager
		// connection and reply queue.
		return new Pool<MQSubmitChannel>(config.channelLimit, config.fairLock, config.concurrencyLevel,config.initialChannelCount) {
			@Override
			protected MQSubmitChannel create() {
				MQQueueManager queueManager = null;
				MQQueue responseQueue = null;
				try {
					if (!config.replyQueueName.isEmpty()) {
						queueManager = createQueueManager();
						responseQueue = queueManager.accessQueue(config.replyQueueName,config.replyQueueOptions);
					}
					return new MQSubmitChannel(codec,queueManager,responseQueue);
				} catch (MQException e) {
					logger.error("Could not get an MQQueue channel",e);
					// Connection failures are rethrown unchecked to the caller of the pool.
					throw new MessageQueueException("Could not get an MQQueue channel",e);
				}

			}
		};
	}

	MQTransactionReader createReader() throws MQException {
		return new MQTransactionReader();
	}

	MQTransactionReader[] startReaderThreads() {
		// threadCount defaults to 0, in which case no readers start.
		int cnt = config.threadCount;
		MQTransactionReader[] rv = new MQTransactionReader[cnt];
		for (int i=0; i<cnt; i++) {
			try {
				// Unless polling at startup, each reader connects here, so the first failure
				// aborts the loop with a MessageQueueException.
				rv[i] = createReader();
			} catch (MQException e) {
				logger.error("Could not initialize MQConnector",e);
				throw new MessageQueueException("Could not initialize MQConnector",e);
			}
			readerThreadFactory.newThread(rv[i]).start();

		}
		return rv;
	}

	@Override
	public synchronized void enable() {
		// The pool is created once and kept across disable and enable cycles.
		if (channelPool==null) {
			channelPool = createReplyChannelPool();
			if (channelPool!=null) {
				channelPool.start();
			}
		}
		// Each enable starts a fresh set of readers and replaces the array.
		runnables =	startReaderThreads();
	}

	@Override
	public synchronized void disable() {
		// Stops only the readers; the reply pool stays until shutdown.
		Services.shutdown((Shutdownable[])runnables);
		runnables = null;
	}

}
