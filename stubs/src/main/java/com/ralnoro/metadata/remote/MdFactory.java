/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
 */
package com.ralnoro.metadata.remote;

/** Source of metadata-layer connections. */
public interface MdFactory {
    MdOMRConnection getConnection();

    void closeOMRConnection();

    void dispose();
}
