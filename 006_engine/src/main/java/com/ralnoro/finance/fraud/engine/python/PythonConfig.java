package com.ralnoro.finance.fraud.engine.python;

import java.beans.ConstructorProperties;
import java.util.concurrent.TimeUnit;

public class PythonConfig {

    protected final String name;
    /**
     * setlogDir always leaves a trailing slash on this value.
     */
    protected String logDir = " ";

    /** Default Python start command. */
    protected final PythonProcessBuilder processBuilder;

    /** Count of initially started Python processes. */
    protected int startCount = 1;

    /** Max number of Python restarts allowed for single Python process. */
    protected int restartCount = 5;

    /** Max pending transactions in the trxQueue queue before new transactions are rejected. */
    protected int queueSize = startCount + 2;

    /** Starting TCP port number Python clients connect to. */
    protected int serverPort = 3978;

    /** Max time Python client connection will wait for Python to start and begin listening on the assigned
     * serverPort. */
    protected int socketTimeoutMillis = 2000;

    /** Max time transaction will wait for Python to reply on a connected Python socket client. */
    protected long pythonTimeoutMillis = TimeUnit.SECONDS.toMillis(1);

    /** How long to wait after stopping deployed Python models before starting new Python socket clients that
     * connect to those models. */
    protected long stopPythonWaitMillis = TimeUnit.SECONDS.toMillis(2);

    /** How long to wait for Python to complete loading and deploying new models before routing additional
     * packages to it. */
    protected long redeployPythonWaitMillis = TimeUnit.SECONDS.toMillis(2);

    /**
     * Stored in nanoseconds and set through setAwaitReplyMillis. The default of 100 ms is
     * 100,000,000 ns.
     */
    long awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(100);

    public PythonConfig() {
        this("Python");
    }

    /**
     * queueSize was computed from the default startCount (1 + 2 = 3) when the object was built, so
     * changing startCount here does not change it.
     */
    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }

    public void setRestartCount(int restartCount) {
        this.restartCount = restartCount;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setServerPort(int port) {
        this.serverPort = port;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeoutMillis = socketTimeout;
    }

    /**
     * Takes milliseconds, unlike the stop and redeploy wait setters, which take seconds.
     */
    public void setPythontTimeout(int pythonTimeout) {
        this.pythonTimeoutMillis = pythonTimeout;
    }

    /**
     * The argument is in seconds: 3 is stored as 3000 ms.
     */
    public void setRedeployPythonWait(int redeployPythonWait) {
        this.redeployPythonWaitMillis = TimeUnit.SECONDS.toMillis(redeployPythonWait);
    }

    public void setStopPythonWait(int stopPythonWait) {
        this.stopPythonWaitMillis = TimeUnit.SECONDS.toMillis(stopPythonWait);
    }

    public void setlogDir(String dir) {
        // Adds "/" only when it is missing: "logs" becomes "logs/", and "logs/" stays as it is. A
        // null dir throws NullPointerException.
        this.logDir = dir + ((dir.endsWith("/")) ? "" : "/");
    }

    @ConstructorProperties("name")
    public PythonConfig(String name) {
        this.name = name;
        this.processBuilder = new PythonProcessBuilder();
    }

    public void setAwaitReplyMillis(long millis) {
        this.awaitReplyNanos = TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public PythonProcessBuilder getProcessBuilder() {
        return processBuilder;
    }

    @Override
    public String toString() {
        // Wait values print as whole seconds, so 1500 ms shows as 1.
        return " configuration: " +
                "Log directory=" + logDir +
                ", Process count=" + startCount +
                ", Restart count=" + restartCount +
                ", Queue size=" + queueSize +
                ", Server port=" + serverPort +
                ", Socket timeout(ms)=" + socketTimeoutMillis +
                ", Python timeout(ms)=" + pythonTimeoutMillis +
                ", Python stop wait(sec)=" + TimeUnit.MILLISECONDS.toSeconds(stopPythonWaitMillis) +
                ", Python redeploy wait(sec)=" + TimeUnit.MILLISECONDS.toSeconds(redeployPythonWaitMillis);
    }
}
