/*
 * Gets a free port from the operating system by binding a server socket to port 0 and reading the
 * port it was given. The socket is closed before the number is returned. A bind failure is
 * rethrown as IllegalStateException.
 */
package com.ralnoro.finance.fraud.analysis.system.ports;

import com.ralnoro.finance.fraud.analysis.system.PortProvider;

import java.io.IOException;
import java.net.ServerSocket;

public class EphermeralPortProvider implements PortProvider {

    @Override
    public int next() {
        //get an epheremal port
        try (ServerSocket socket = new ServerSocket(0);) {
            socket.setReuseAddress(false);
            return socket.getLocalPort();
        }
        catch(IOException ioe) {
            throw new IllegalStateException("Could not provide ephemeral port", ioe);
        }
    }

}
