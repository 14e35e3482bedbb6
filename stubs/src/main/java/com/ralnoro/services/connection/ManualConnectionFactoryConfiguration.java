/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.services.connection;

/** A connection factory configured for one server. */
public class ManualConnectionFactoryConfiguration {
    public final BridgeServer server;

    public ManualConnectionFactoryConfiguration(BridgeServer server) {
        this.server = server;
    }
}
