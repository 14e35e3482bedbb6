/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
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
