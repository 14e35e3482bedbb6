/*
 * Connects to an engine's JMX server with a user name and password, over SSL RMI sockets when
 * asked, and gives typed proxies of the engine's MBean under a fixed object name. The connection
 * is opened in the constructor. getProxy may be called any number of times on it, and close ends
 * it.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * A JMX connection to a running engine, signed in with a user name and password.
 */
public class OSEJMXClient {
    private final JMXConnector connector;
    private final ObjectName name;

    /** The URL of an engine's JMX connector server: RMI on the given host and port. */
    public static JMXServiceURL getJMXServiceURL(final String host, final int port) throws MalformedURLException {
        return new JMXServiceURL("service:jmx:rmi://" + host + ":" + port + "/jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    public OSEJMXClient(final JMXServiceURL url, final ObjectName name, final String user, final String password, final boolean ssl) throws IOException {
        final HashMap<String, Object> env = new HashMap<String, Object>();
        // Credentials go in as a two-element array of user then password.
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        if (ssl) {
            final SslRMIClientSocketFactory f = new SslRMIClientSocketFactory();
            // One SSL socket factory is used for both the registry lookup and the connector's RMI
            // calls, so both of them go over SSL.
            env.put("com.sun.jndi.rmi.factory.socket", f);
            env.put("jmx.remote.rmi.client.socket.factory", f);
        }
        this.connector = JMXConnectorFactory.connect(url, env);
        this.name = name;
    }

    public OSEMXBean getProxy() throws IOException {
        return JMX.newMBeanProxy(connector.getMBeanServerConnection(), name, OSEMXBean.class);
    }

    public void close() throws IOException {
        connector.close();
    }
}
