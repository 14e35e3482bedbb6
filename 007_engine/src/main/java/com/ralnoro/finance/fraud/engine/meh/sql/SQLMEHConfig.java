package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;

import java.sql.Connection;
import java.util.Properties;

/**
 * Settings of an SQL message entity history: where its database is and how it is used.
 */
public class SQLMEHConfig extends MEHConfig {
    public String connectionURL;
    /** Given to the driver; the user and password are put in when the history starts. */
    public Properties connectionProperties = new Properties();
    /** The JDBC driver class, by default the database type's. */
    public String driver;
    public int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    /** The start of the names of its connections and threads. */
    public String connectionName;
    /** How long to wait between attempts to reconnect to a database that went away. */
    public int reconnectDelayMillis = 1000;
    /** How often a fetch that failed in the database is tried again. */
    public int fetchRetryLimit = 2;
    /** Whether the updates and deletes of a transaction's segments are sent as one batch. */
    public boolean batchEnabled = true;

    public SQLMEHConfig(final MEHDatabase db) {
        driver = db.type.defaultDriver;
        connectionName = db.schema + " MEH";
    }

    public void setConnectionURL(final String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public void setConnectionProperties(final Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public void setDriver(final String driver) {
        this.driver = driver;
    }

    public void setTransactionIsolation(final int transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    public void setConnectionName(final String connectionName) {
        this.connectionName = connectionName;
    }

    public void setReconnectDelayMillis(final int reconnectDelayMillis) {
        this.reconnectDelayMillis = reconnectDelayMillis;
    }

    public void setFetchRetryLimit(final int fetchRetryLimit) {
        this.fetchRetryLimit = fetchRetryLimit;
    }

    public void setBatchEnabled(final boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }
}
