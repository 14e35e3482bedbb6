/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.services.connection;

/** A connection factory configured for one server. */
public class ManualConnectionFactoryConfiguration {
    public final BridgeServer server;

    public ManualConnectionFactoryConfiguration(BridgeServer server) {
        this.server = server;
    }
}
