/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.metadata.remote;

/** Source of metadata-layer connections. */
public interface MdFactory {
    MdOMRConnection getConnection();

    void closeOMRConnection();

    void dispose();
}
