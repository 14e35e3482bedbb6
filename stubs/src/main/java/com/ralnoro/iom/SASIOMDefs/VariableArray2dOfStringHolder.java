/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holds a two-dimensional string array returned by the server. */
public final class VariableArray2dOfStringHolder {
    public String[][] value;
}
