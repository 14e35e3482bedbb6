package com.ralnoro.finance.fraud.engine.client.utils;

import org.apache.log4j.Logger;

/**
 * A thread that logs what ends it by surprise instead of printing it.
 */
public class LoggingThread extends Thread {
    private static final Logger logger = Logger.getLogger(LoggingThread.class);

    public LoggingThread(final ThreadGroup group, final Runnable target, final String name) {
        super(group, target, name);
        setUncaughtExceptionHandler((t, e) -> logger.error(t.getName() + " terminated", e));
    }
}
