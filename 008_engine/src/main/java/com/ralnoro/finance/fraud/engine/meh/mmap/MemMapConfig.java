package com.ralnoro.finance.fraud.engine.meh.mmap;

import com.ralnoro.finance.fraud.engine.meh.MEHConfig;

/**
 * Settings of a memory-mapped message entity history: where its files are, and how many and how
 * large the entries they hold.
 */
public class MemMapConfig extends MEHConfig {
    /** The folder of the key file and the data files. */
    public String persistenceDirectory;
    public long maxNumberOfRows = 1000000;
    public double avgKeyLength = 32;
    /** The longest value, in bytes: a whole segment. */
    public int valueSize = 1024;
    /** The most threads that read or write at once. */
    public int connectionLimit = 64;
    public int initialChannelCount = 1;

    public void setPersistenceDirectory(final String persistenceDirectory) {
        this.persistenceDirectory = persistenceDirectory;
    }

    public void setMaxNumberOfRows(final long maxNumberOfRows) {
        this.maxNumberOfRows = maxNumberOfRows;
    }

    public void setAvgKeyLength(final double avgKeyLength) {
        this.avgKeyLength = avgKeyLength;
    }

    public void setValueSize(final int valueSize) {
        this.valueSize = valueSize;
    }

    public void setConnectionLimit(final int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public void setInitialChannelCount(final int initialChannelCount) {
        this.initialChannelCount = initialChannelCount;
    }
}
