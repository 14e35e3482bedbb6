/*
 * Value object pairing a host name with a numeric port. Two instances are equal when their ports
 * match and their host names match ignoring case, and the hash code is kept consistent with that
 * rule.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Locale;

public class MetaServerConfig {
    private String hostName;
    private int port;

    public MetaServerConfig(String hostName, String port) throws ServiceException {
        this.hostName = hostName;
        try {
            // Any parse failure, such as "80a" or a null string, is rethrown as a ServiceException
            // with the original exception kept as its cause.
            this.port = new Integer(port).intValue();
        } catch (Exception ex) {
            throw new ServiceException("Invalid Port", ex);
        }
    }

    public MetaServerConfig(String hostName, int port) throws ServiceException {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof MetaServerConfig)) {
            MetaServerConfig other = (MetaServerConfig) obj;
            if (other.getHostName().equalsIgnoreCase(this.hostName) && (other.getPort() == this.port)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folding the host to one case matches the case-insensitive test in equals, so "Host" and
        // "HOST" on port 80 get the same hash.
        return this.hostName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() + this.port;
    }

    @Override
    public String toString() {
        StringBuilder bldr = new StringBuilder();
        bldr.append("Host=");
        bldr.append(this.hostName);
        bldr.append(":");
        bldr.append(this.port);
        return bldr.toString();
    }
}
