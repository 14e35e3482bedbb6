/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.services.connection;

/** A connection to a metadata server. */
public interface ConnectionInterface {
    org.omg.CORBA.Object getObject();
}
