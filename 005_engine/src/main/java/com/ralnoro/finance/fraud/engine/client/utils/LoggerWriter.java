package com.ralnoro.finance.fraud.engine.client.utils;

import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Writer whose lines go to a logger at ERROR level.
 */
public class LoggerWriter extends Writer {
    private final Logger logger;
    private final StringBuilder line = new StringBuilder();

    public LoggerWriter(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized void write(final char[] cbuf, final int off, final int len) {
        for (int i = off; i < off + len; i++) {
            if (cbuf[i] == '\n') flush();
            else line.append(cbuf[i]);
        }
    }

    /** Logs what was written since the last line end. */
    @Override
    public synchronized void flush() {
        if (line.length() > 0) {
            logger.log(Level.ERROR, line.toString());
            line.setLength(0);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
