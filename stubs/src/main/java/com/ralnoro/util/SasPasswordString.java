/*
 * Stand-in for the maker's password encoding library, which cannot be had here. The passwords
 * it decodes come only from a metadata server, and none runs in this installation, so decoding
 * is refused.
 */
package com.ralnoro.util;

public final class SasPasswordString {
    public static String decode(String encoded) throws SasPasswordEncodingException {
        throw new SasPasswordEncodingException("password decoding is not available in this installation");
    }

    private SasPasswordString() {}
}
