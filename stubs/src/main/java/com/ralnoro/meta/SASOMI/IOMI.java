/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.meta.SASOMI;

/** The metadata server's object interface. */
public interface IOMI extends org.omg.CORBA.Object {
}
