package com.ralnoro.finance.fraud.engine;

/**
 * threadCount has no default, so no reader threads run unless it is set.
 */
public class MQConnectorConfig {
	/**
	 * The number of threads for servicing the inbound MQ queue of the connector
	 */
	int threadCount;
	/**
	 * The maximum number of reply channels for submitting reply messages to the clients (default is 50)
	 */
	int channelLimit = 50;
	boolean fairLock = true;
	/**
	 * The maximum number of simultaneous threads that 
	 * will be able to aquire a reply channel.
	 */
	int concurrencyLevel = Runtime.getRuntime().availableProcessors();
	/**
	 * In seconds; converted to milliseconds for each get and used to report idle time in the log.
	 */
	int waitInterval = 5;
	/**
	 * Factor applied to the logging threshold after each idle log; 1 logs every 10 timeouts, and
	 * below 1 stops logging after the first.
	 */
	int waitLoggingBackoffFactor = 2;
	int initialChannelCount=1;
	// 16: open for output
	int replyQueueOptions = 16;
	/**
	 * Empty means no reply queue and no replies.
	 */
	public String replyQueueName = "";

	public void setReplyQueueOptions(int options) {
		replyQueueOptions = options;
	}

	public void setReplyQueueName(String replyQueueName) {
		this.replyQueueName = replyQueueName;
	}

	public void setChannelLimit(int channelLimit) {
		this.channelLimit = channelLimit;
	}

	public void setFairLock(boolean fairLock) {
		this.fairLock = fairLock;
	}

	public void setConcurrencyLevel(int concurrencyLevel) {
		this.concurrencyLevel = concurrencyLevel;
	}

	public void setInitialChannelCount(int channelPoolSeedCount) {
		this.initialChannelCount = channelPoolSeedCount;
	}

	/**
	 * The number of threads for servicing the inbound MQ queue of the connector
	 * @param threadCount
	 */
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public void setWaitInterval(int waitInterval) {
		this.waitInterval = waitInterval;
	}

	public void setWaitLoggingBackoffFactor(int waitLoggingBackoffFactor) {
		this.waitLoggingBackoffFactor = waitLoggingBackoffFactor;
	}

}
