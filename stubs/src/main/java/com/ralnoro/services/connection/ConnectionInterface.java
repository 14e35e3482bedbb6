/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.services.connection;

/** A connection to a metadata server. */
public interface ConnectionInterface {
    org.omg.CORBA.Object getObject();
}
