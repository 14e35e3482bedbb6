package com.ralnoro.finance.fraud.engine.meh.redis;

import java.util.zip.Deflater;

/**
 * Whether and how keys or values kept in Redis are deflated.
 */
public class FlaterConfig {
    public boolean enabled;
    public int encodeLevel = Deflater.DEFAULT_COMPRESSION;
    public int encodeStrategy = Deflater.DEFAULT_STRATEGY;
    /** Raw deflate data, without the zlib header and checksum. */
    public boolean noWrap = true;

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setEncodeLevel(final int encodeLevel) {
        this.encodeLevel = encodeLevel;
    }

    public void setEncodeStrategy(final int encodeStrategy) {
        this.encodeStrategy = encodeStrategy;
    }

    public void setNoWrap(final boolean noWrap) {
        this.noWrap = noWrap;
    }
}
