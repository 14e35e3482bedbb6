package com.ralnoro.finance.fraud.engine.client.io;

import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Threads for a client's network event loops, named after the client.
 */
public class IOThreadFactory extends DefaultThreadFactory {
    public IOThreadFactory(final String name, final boolean daemon) {
        super(name + "-io", daemon);
    }
}
