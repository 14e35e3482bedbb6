package com.ralnoro.finance.fraud.engine;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Where a {@link JmsConnector} replies and how many reply channels it keeps.
 */
public class JmsConnectorConfig {
    /** Sends the replies. */
    JmsTemplate replyTemplate;
    /** Where replies go. */
    Destination replyDestination;
    /** The maximum number of reply channels (default 50). */
    int channelLimit = 50;
    boolean fairLock = true;
    /** The maximum number of threads that take a reply channel at the same time. */
    int concurrencyLevel = Runtime.getRuntime().availableProcessors();
    int initialChannelCount = 1;

    public void setReplyTemplate(final JmsTemplate replyTemplate) {
        this.replyTemplate = replyTemplate;
    }

    public void setReplyDestination(final Destination replyDestination) {
        this.replyDestination = replyDestination;
    }

    public void setChannelLimit(final int channelLimit) {
        this.channelLimit = channelLimit;
    }

    public void setFairLock(final boolean fairLock) {
        this.fairLock = fairLock;
    }

    public void setConcurrencyLevel(final int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }

    public void setInitialChannelCount(final int initialChannelCount) {
        this.initialChannelCount = initialChannelCount;
    }
}
