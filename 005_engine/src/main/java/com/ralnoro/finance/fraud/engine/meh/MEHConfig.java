/*
 * Holds three on/off settings for a message entity history: local caching, local locking and SQL
 * locking. Each can be set directly or through its setter.
 */
package com.ralnoro.finance.fraud.engine.meh;

/**
 * Settings of a message entity history.
 */
public class MEHConfig {
    public boolean localCacheEnabled;
    public boolean localLockEnabled;
    public boolean sqlLockEnabled;

    public void setLocalCacheEnabled(final boolean b) {
        localCacheEnabled = b;
    }

    public void setLocalLockEnabled(final boolean b) {
        localLockEnabled = b;
    }

    public void setSqlLockEnabled(final boolean b) {
        sqlLockEnabled = b;
    }
}
