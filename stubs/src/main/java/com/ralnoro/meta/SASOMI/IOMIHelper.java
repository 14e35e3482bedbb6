/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.meta.SASOMI;

import org.omg.CORBA.BAD_PARAM;

public final class IOMIHelper {
    public static IOMI narrow(org.omg.CORBA.Object obj) {
        if (obj == null || obj instanceof IOMI) return (IOMI)obj;
        throw new BAD_PARAM("not an IOMI");
    }

    private IOMIHelper() {}
}
