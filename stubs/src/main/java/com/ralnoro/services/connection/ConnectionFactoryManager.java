/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (LocalMetadataServer) at the host and port
 * of its settings.
 */
package com.ralnoro.services.connection;

/** Hands out the factory for a configured server; it connects to the stand-in when that is the server. */
public class ConnectionFactoryManager {
    public ConnectionFactoryInterface getFactory(final ManualConnectionFactoryConfiguration config) {
        return credential -> {
            if (!LocalMetadataServer.INSTANCE.isAt(config.server)) {
                throw new ConnectionFactoryInterface.ConnectionFactoryException("no metadata server is available at " + config.server);
            }
            return () -> LocalMetadataServer.INSTANCE;
        };
    }
}
