/*
 * Stand-in for IBM MQ's MQException (see MQQueueManager): a call that failed, with MQ's reason code.
 */
package com.ibm.mq;

public class MQException extends Exception {
    private static final long serialVersionUID = 1L;
    public final int completionCode;
    public final int reasonCode;

    public MQException(final int completionCode, final int reasonCode, final Object source) {
        super("MQ reason " + reasonCode + (source instanceof Throwable ? ": " + source : ""), source instanceof Throwable ? (Throwable) source : null);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
