/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.meta.SASOMI;

import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;

import org.omg.CORBA.StringHolder;

/** The metadata server's security interface: the logins stored for a user. */
public interface ISecurity_1_1 extends IOMI {
    void GetCredentials(String userName, StringHolder credentialHandle) throws Exception;

    void GetLoginForAuthDomain(String credentialHandle, String authDomain, String[][] options,
            VariableArray2dOfStringHolder output) throws Exception;
}
