/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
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
