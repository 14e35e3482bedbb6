/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.services.connection;

/** Opens connections to one metadata server. */
public interface ConnectionFactoryInterface {
    ConnectionInterface getConnection(TrustedPeerCredential credential) throws ConnectionFactoryException;

    /** No metadata server can be reached at the configured host and port. */
    class ConnectionFactoryException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectionFactoryException(String message) {
            super(message);
        }
    }
}
