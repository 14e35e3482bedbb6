package com.ralnoro.finance.fraud.engine.client.utils;

/**
 * Something that holds resources until it is shut down.
 */
public interface Shutdownable {
    void shutdown();
}
