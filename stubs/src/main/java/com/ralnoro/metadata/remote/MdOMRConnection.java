/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.metadata.remote;

import com.ralnoro.meta.SASOMI.IOMI;

/** The metadata layer's connection, over a server handle. */
public class MdOMRConnection {
    private IOMI handle;

    public void setCMRHandle(IOMI handle) {
        this.handle = handle;
    }

    public IOMI getCMRHandle() {
        return handle;
    }
}
