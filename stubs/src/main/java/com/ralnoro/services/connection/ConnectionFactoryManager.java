/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.services.connection;

/** Hands out the factory for a configured server; its connections always fail here. */
public class ConnectionFactoryManager {
    public ConnectionFactoryInterface getFactory(final ManualConnectionFactoryConfiguration config) {
        return credential -> {
            throw new ConnectionFactoryInterface.ConnectionFactoryException(
                "no metadata server is available at " + config.server + " in this installation");
        };
    }
}
