package com.ralnoro.finance.fraud.engine.client.io;

import com.ralnoro.finance.fraud.engine.client.utils.Pool;

/**
 * A pool of channels; a channel that is no longer valid is discarded instead of recycled.
 */
public abstract class OSEChannelPool<C extends OSEChannel> extends Pool<C> {

    protected OSEChannelPool(final int capacity, final boolean fairLock, final int concurrencyLevel, final int initialSize) {
        super(capacity, fairLock, concurrencyLevel, initialSize);
    }

    @Override
    public void discard(final C channel) {
        channel.close();
        super.discard(channel);
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }
}
