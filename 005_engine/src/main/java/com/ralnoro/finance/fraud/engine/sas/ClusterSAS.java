package com.ralnoro.finance.fraud.engine.sas;

/**
 * A SAS whose redeployment leaves the previous deployment running until told to stop.
 */
public interface ClusterSAS extends SAS {
    void stopOldSAS();
}
