/*
 * Stand-in for the maker's SAS metadata server (OMR) client library, which cannot be had here.
 * No metadata server runs in this installation: connecting always fails, so the credentials
 * come from the local credentials store instead.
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
