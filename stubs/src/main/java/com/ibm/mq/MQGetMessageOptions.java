/*
 * Stand-in for IBM MQ's MQGetMessageOptions (see MQQueueManager): whether a get waits and how long,
 * and whether it takes only the message with the message id asked for.
 */
package com.ibm.mq;

public class MQGetMessageOptions {
    public int options;
    /** Milliseconds. */
    public int waitInterval;
    public int matchOptions;
}
