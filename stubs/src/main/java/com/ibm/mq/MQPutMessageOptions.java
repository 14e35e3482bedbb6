/*
 * Stand-in for IBM MQ's MQPutMessageOptions (see MQQueueManager); a put takes none.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
    public int options;
}
