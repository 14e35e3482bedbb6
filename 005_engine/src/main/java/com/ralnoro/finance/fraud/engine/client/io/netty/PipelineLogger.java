package com.ralnoro.finance.fraud.engine.client.io.netty;

import io.netty.handler.logging.ByteBufFormat;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * Logs a channel's events at DEBUG, with the bytes sent and received when logMessages is set.
 */
public class PipelineLogger extends LoggingHandler {
    public PipelineLogger(final Class<?> clazz, final boolean logMessages) {
        super(clazz, LogLevel.DEBUG, logMessages ? ByteBufFormat.HEX_DUMP : ByteBufFormat.SIMPLE);
    }
}
