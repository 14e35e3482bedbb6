/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * Its connections reach the metadata server stand-in (services.connection.LocalMetadataServer) at
 * the host and port of its settings.
 */
package com.ralnoro.metadata.remote;

public class MdFactoryImpl implements MdFactory {
    private MdOMRConnection connection = new MdOMRConnection();

    public MdFactoryImpl(boolean debug) {
    }

    @Override
    public MdOMRConnection getConnection() {
        return connection;
    }

    @Override
    public void closeOMRConnection() {
        connection.setCMRHandle(null);
    }

    @Override
    public void dispose() {
        connection = null;
    }
}
