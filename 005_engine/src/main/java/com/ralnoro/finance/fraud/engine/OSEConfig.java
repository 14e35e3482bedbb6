/*
 * Holds the engine settings as public fields with defaults, each settable through a bean setter by
 * configuration loading; OSE reads them when it builds its executor, JMX endpoint, redeploy waits
 * and shutdown timeout.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.util.UserType;

/**
 * Configuration settings for OSE.
 */
public class OSEConfig
{
    public String backgroundQueueFile = "";
    public boolean daemon = false;
    public String name = "Engine";
    public boolean queueFairLock = true;
    /**
     * Capacity of the executor's bounded queue; the executor grows past threadCoreCount only after
     * this queue is full.
     */
    public int realtimeQueueLength = 5000;
    /**
     * Milliseconds that submitToExecutor sleeps between retries after a rejection.
     */
    public int realtimeResubmitPause = 5;
    public int threadCoreCount = 1;
    public int threadKeepAliveSeconds = 60;
    /**
     * Upper bound on executor threads; e.g. with 8 available processors the default is 16.
     */
    public int threadLimit = 2 * Runtime.getRuntime().availableProcessors();
    /**
     * Port used both for the local RMI registry and in the JMX service URL.
     */
    public int jmxPort = 1099;
    /**
     * Only the value localhost makes OSE create or reuse an RMI registry on jmxPort itself.
     */
    public String jmxHost = "localhost";
    public boolean jmxSSLEnabled = false;
    public boolean transactionFactoryFairLock = false;
    public int transactionFactoryCapacity = 0;
    /**
     * Must parse as a JMX ObjectName; a malformed or already-registered name stops startup with a
     * ConfigurationException.
     */
    public String mbeanName = "com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl";
    /**
     * Only DEV allows OSE.clearCache.
     */
    public MODE serverMode = MODE.PROD;
    /**
     * Added to the leader's own build time before it switches SAS during a redeploy.
     */
    public long clusterRedeployExtraWaitSeconds = 5;
    /**
     * Seconds to wait after a SAS swap before the old instance is stopped.
     */
    public int clusterRedeployInFlightWaitSeconds = 5;
    public boolean multiOrgRequired = true;
    public UserType sslUser = UserType.SSL;
    public int executorTerminationTimeoutSeconds = 60;

    public void setClusterRedeployInFlightWaitSeconds(final int secs) {
        clusterRedeployInFlightWaitSeconds = secs;
    }

    public void setExecutorTerminationTimeoutSeconds(final int secs) {
        executorTerminationTimeoutSeconds = secs;
    }

    public void setMultiOrgRequired(final boolean b) {
        multiOrgRequired = b;
    }

    /**
     * Takes an int while the field is a long; the value widens without loss.
     */
    public void setClusterRedeployExtraWaitSeconds(final int secs) {
        clusterRedeployExtraWaitSeconds = secs;
    }

    public void setMbeanName(final String name) {
        mbeanName = name;
    }

    public void setBackgroundQueueFile(final String backgroundQueueFile) {
        this.backgroundQueueFile = backgroundQueueFile;
    }

    public void setDaemon(final boolean daemon) {
        this.daemon = daemon;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setQueueFairLock(final boolean queueFairLock) {
        this.queueFairLock = queueFairLock;
    }

    public void setRealtimeQueueLength(final int realtimeQueueLength) {
        this.realtimeQueueLength = realtimeQueueLength;
    }

    public void setRealtimeResubmitPause(final int realtimeResubmitPause) {
        this.realtimeResubmitPause = realtimeResubmitPause;
    }

    public void setThreadCoreCount(final int threadCoreCount) {
        this.threadCoreCount = threadCoreCount;
    }

    public void setThreadKeepAliveSeconds(final int threadKeepAliveSeconds) {
        this.threadKeepAliveSeconds = threadKeepAliveSeconds;
    }

    public void setThreadLimit(final int threadLimit) {
        this.threadLimit = threadLimit;
    }

    public void setTransactionFactoryCapacity(final int transactionFactoryCapacity) {
        this.transactionFactoryCapacity = transactionFactoryCapacity;
    }

    public void setTransactionFactoryFairLock(final boolean transactionFactoryFairLock) {
        this.transactionFactoryFairLock = transactionFactoryFairLock;
    }

    public void setJmxPort(final int port) {
        jmxPort = port;
    }

    public void setJmxHost(final String host) {
        jmxHost = host;
    }

    public void setJmxSslEnabled(final boolean enabled) {
        jmxSSLEnabled = enabled;
    }

    public void setSslUser(final UserType sslUser) {
        this.sslUser = sslUser;
    }

    /**
     * MODE.valueOf matches the constant name exactly, e.g. "DEV"; a different case or an unknown
     * name throws IllegalArgumentException.
     */
    public void setServerMode(final String mode) {
        this.serverMode = MODE.valueOf(mode);
    }

    /** PROD if not specified explicitly. */
    public static enum MODE { PROD, TEST, DEV }
}

// end com.ralnoro.finance.fraud.engine.OSEConfig
