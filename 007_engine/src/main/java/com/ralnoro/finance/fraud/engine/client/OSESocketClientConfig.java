package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.MessageContent;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

/**
 * The OSESocketClientConfig class holds the configuration to create the sockets.
 * This can be viewed as a POJO responsible holding the attribute like host, port, time out,
 * #channels etc.
 */
public class OSESocketClientConfig extends OSEClientConfig {
    /**
     * host is used only when clusterInfo is null.
     */
    String host;

    ClusterInfo clusterInfo;

    int port;

    boolean flush = true;

    /**
     * 1 << 16 is 65536 bytes, the default for both socket buffers.
     */
    int recvBufferLength = (1 << 16);

    int sendBufferLength = (1 << 16);

    boolean logPipelineEvents;

    /**
     * Logs messages sent and received in the channel pipeline.
     * <p>
     * This is defaulted to {@code false}.
     */
    public boolean logPipelineMessages;

    /**
     * The number of retries after the first failed send, so the default allows two attempts.
     */
    int sendRetryLimit = 1;

    public int channelLimit = 10;

    public int initialChannelCount = 1;

    int channelPendingReplyLimit = 1000;

    /**
     * Whether the channel pool uses a fair lock.
     */
    public boolean channelPoolFairLock = true;

    /**
     * The concurrency level of the channel pool.
     * <p> Defaults to the number of available processors.
     */
    public int channelPoolConcurrencyLevel = Runtime.getRuntime().availableProcessors();

    /**
     * -1 means the client derives the thread count from channelLimit and the CPU count. Any
     * negative value does the same.
     */
    int threadCount = -1;

    /**
     * The client may replace this with a copy that has YYY inserted after SMH.
     */
    MessageContent requestMessageContent = MessageContent.ALL;

    /**
     * If {@code true}, the socket channels will be wrapped in a SSLHandler and an SSL handshake will occur. <p>
     * Default is {@code false}.
     */
    public boolean sslEnabled = false;

    /**
     * The credential given to each client socket channel.
     */
    public OmrHelper.Credential credential;

    public OSESocketClientConfig() {
    }

    public OSESocketClientConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The message segments requested from the server; defaults to {@link MessageContent#ALL}.
     *
     * @param mc
     *            the requested message content
     */
    public void setRequestMessageContent(final MessageContent mc) {
        this.requestMessageContent = mc;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setChannelLimit(int channelLimit) {
        this.channelLimit = channelLimit;
    }

    public void setChannelPendingReplyLimit(final int channelPendingReplyLimit) {
        this.channelPendingReplyLimit = channelPendingReplyLimit;
    }

    public void setChannelPoolConcurrencyLevel(int channelPoolConcurrencyLevel) {
        this.channelPoolConcurrencyLevel = channelPoolConcurrencyLevel;
    }

    public void setChannelPoolFairLock(boolean channelPoolFairLock) {
        this.channelPoolFairLock = channelPoolFairLock;
    }

    public void setFlush(boolean flush) {
        this.flush = flush;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setInitialChannelCount(int initialChannelCount) {
        this.initialChannelCount = initialChannelCount;
    }

    public void setLogPipelineEvents(boolean logPipelineEvents) {
        this.logPipelineEvents = logPipelineEvents;
    }

    public void setLogPipelineMessages(boolean logPipelineMessages) {
        this.logPipelineMessages = logPipelineMessages;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRecvBufferLength(int recvBufferLength) {
        this.recvBufferLength = recvBufferLength;
    }

    public void setSendBufferLength(int sendBufferLength) {
        this.sendBufferLength = sendBufferLength;
    }

    public void setSendRetryLimit(int sendRetryLimit) {
        this.sendRetryLimit = sendRetryLimit;
    }

    public void setTarget(String target) {
        // Splits at the last colon, so "a:b:9000" gives host "a:b" and port 9000. A target without
        // a colon makes substring throw, and a non-numeric port makes parseInt throw.
        int c = target.lastIndexOf(':');
        this.host = target.substring(0, c);
        this.port = Integer.parseInt(target.substring(c + 1));
    }

    @Override
    public OSESocketClientConfig clone() {
        try {
            // The copy is shallow, so clusterInfo, requestMessageContent and credential are shared
            // with the original.
            return (OSESocketClientConfig) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setSslEnabled(final boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setCredential(OmrHelper.Credential cred) {
        this.credential = cred;
    }
}
