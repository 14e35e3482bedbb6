/*
 * Stand-in for the maker's password encoding library, which cannot be had here. The passwords it
 * is handed come from the metadata server stand-in, which keeps them as they are: those it hands
 * back as they are; it decodes nothing else.
 */
package com.ralnoro.util;

import com.ralnoro.services.connection.LocalMetadataServer;

public final class SasPasswordString {
    public static String decode(String encoded) throws SasPasswordEncodingException {
        if (!LocalMetadataServer.holds(encoded)) {
            throw new SasPasswordEncodingException("not a password of the metadata server stand-in");
        }
        return encoded;
    }

    private SasPasswordString() {}
}
