package com.ralnoro.finance.fraud.analysis.system;

/**
 * Hands out ports to listen on.
 */
public interface PortProvider {
    int next();
}
