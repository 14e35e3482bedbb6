/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.iom.SASIOMDefs;

/** Holds a two-dimensional string array returned by the server. */
public final class VariableArray2dOfStringHolder {
    public String[][] value;
}
