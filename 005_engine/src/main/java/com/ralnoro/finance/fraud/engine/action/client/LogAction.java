/*
 * Logs a transaction through log4j at a settable level and logger, and builds the text only when
 * the logger is enabled for that level. Subclasses extend append or appendElapsedTime to add text.
 * Here the elapsed-time hook adds nothing.
 */
package com.ralnoro.finance.fraud.engine.action.client;

import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs each transaction it executes, when its logger is enabled for its level (INFO unless set).
 */
public class LogAction extends Action {

    /**
     * Nanoseconds in one millisecond, 1,000,000.0, held as a double so that dividing by it gives
     * fractional milliseconds.
     */
    protected static final double nanosPerMilli = TimeUnit.MILLISECONDS.toNanos(1);

    protected Logger logger = Logger.getLogger(LogAction.class);
    protected Level level = Level.INFO;

    public void setLevel(final String level) {
        // log4j's Level.toLevel falls back to DEBUG for a name it does not know.
        this.level = Level.toLevel(level);
    }

    public void setLoggerName(final String name) {
        this.logger = Logger.getLogger(name);
    }

    @Override
    public void execute(final Transaction txn) {
        if (logger.isEnabledFor(level)) log(txn);
    }

    protected void log(final Transaction txn) {
        final StringBuilder sb = new StringBuilder();
        append(txn, sb);
        logger.log(level, sb);
    }

    /** The transaction and the time it took. */
    protected void append(final Transaction txn, final StringBuilder sb) {
        sb.append(txn);
        appendElapsedTime(txn, sb);
    }

    protected void appendElapsedTime(final Transaction txn, final StringBuilder sb) {
    }
}
