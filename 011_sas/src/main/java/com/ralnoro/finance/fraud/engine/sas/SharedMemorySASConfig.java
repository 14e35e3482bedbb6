package com.ralnoro.finance.fraud.engine.sas;

import java.util.concurrent.TimeUnit;

/**
 * How many SAS processes {@link SharedMemorySAS} starts, how it starts them and how long it
 * waits for them.
 */
public class SharedMemorySASConfig {
    /** The number of SAS processes, each with its own shared memory buffer. */
    int startCount = 1;
    /** Whether threads waiting for a SAS channel get one in the order they asked. */
    boolean fair = true;
    /** Not supported. */
    boolean loopback;
    /** The first shared memory key to try. */
    long sharedMemoryKey = 5000;
    /** How many consecutive keys each buffer tries before giving up. */
    int sharedMemoryKeyNumRetry = 100;
    long awaitSASChannelNanos = TimeUnit.SECONDS.toNanos(30);
    /** How long after starting SAS to check whether it has already exited. */
    long startSasExitValueCheckDelayMillis = 1000;
    int replyTimeoutMillis = 30000;
    int writeTimeoutMillis = 30000;
    int forkTimeoutMillis = 60000;
    int startSASTimeoutSecs = 300;
    SASProcessBuilder processBuilder = new SASProcessBuilder();

    public void setStartCount(final int startCount) {
        this.startCount = startCount;
    }

    public void setFair(final boolean fair) {
        this.fair = fair;
    }

    public void setLoopback(final boolean loopback) {
        this.loopback = loopback;
    }

    public void setSharedMemoryKey(final long sharedMemoryKey) {
        this.sharedMemoryKey = sharedMemoryKey;
    }

    public void setSharedMemoryKeyNumRetry(final int sharedMemoryKeyNumRetry) {
        this.sharedMemoryKeyNumRetry = sharedMemoryKeyNumRetry;
    }

    public void setAwaitSASChannelMillis(final long millis) {
        this.awaitSASChannelNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public void setStartSasExitValueCheckDelayMillis(final long millis) {
        this.startSasExitValueCheckDelayMillis = millis;
    }

    public void setReplyTimeoutMillis(final int millis) {
        this.replyTimeoutMillis = millis;
    }

    public void setWriteTimeoutMillis(final int millis) {
        this.writeTimeoutMillis = millis;
    }

    public void setForkTimeoutMillis(final int millis) {
        this.forkTimeoutMillis = millis;
    }

    public void setStartSASTimeoutSecs(final int secs) {
        this.startSASTimeoutSecs = secs;
    }

    public void setProcessBuilder(final SASProcessBuilder processBuilder) {
        this.processBuilder = processBuilder;
    }
}
