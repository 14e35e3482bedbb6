package com.ralnoro.finance.fraud.engine.action.client;

import javax.jms.Destination;

import org.springframework.jms.core.JmsTemplate;

/**
 * Where an action sends JMS messages, and how many message creators it keeps.
 */
public class SendToJmsConfig {
    /** Sends the messages. */
    public JmsTemplate jmsTemplate;
    /** Where the messages go. */
    public Destination destination;
    /** The maximum number of message creators (default 50). */
    public int channelLimit = 50;
    public boolean fairLock = true;
    /** The maximum number of threads that take a message creator at the same time. */
    public int concurrencyLevel = Runtime.getRuntime().availableProcessors();
    public int initialChannelCount = 1;

    public void setJmsTemplate(final JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public void setDestination(final Destination destination) {
        this.destination = destination;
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
