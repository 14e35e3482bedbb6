package com.ralnoro.finance.fraud.engine.io.mq;

/**
 * Settings of the IBM MQ client library.
 */
public final class MqUtils {

    /** Keeps the MQ client library from logging to the process's standard error, unless set otherwise. */
    public static void disableStderr() {
        if (System.getProperty("com.ibm.msg.client.commonservices.log.status") == null) {
            System.setProperty("com.ibm.msg.client.commonservices.log.status", "OFF");
        }
    }

    private MqUtils() {}
}
