/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.meta.SASOMI;

import org.omg.CORBA.BAD_PARAM;

public final class ISecurity_1_1Helper {
    public static ISecurity_1_1 narrow(IOMI obj) {
        if (obj == null || obj instanceof ISecurity_1_1) return (ISecurity_1_1)obj;
        throw new BAD_PARAM("not an ISecurity_1_1");
    }

    private ISecurity_1_1Helper() {}
}
