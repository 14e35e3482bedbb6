/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.services.connection;

/** Opens connections to one metadata server. */
public interface ConnectionFactoryInterface {
    ConnectionInterface getConnection(TrustedPeerCredential credential) throws ConnectionFactoryException;

    /** No metadata server can be reached here. */
    class ConnectionFactoryException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectionFactoryException(String message) {
            super(message);
        }
    }
}
