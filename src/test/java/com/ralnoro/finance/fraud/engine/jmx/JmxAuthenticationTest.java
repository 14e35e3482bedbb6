/*
 * Starts a JMX connector server on a local RMI registry, guarded by an Authenticator holding one
 * user name and password, and serves an OSEMXBeanImpl whose getStats returns a single Run.Failed
 * count of 3. An OSEJMXClient with the right credentials reads that count through its proxy as the
 * number of failed transactions; with a wrong password the connection fails with a
 * SecurityException.
 */
package com.ralnoro.finance.fraud.engine.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class JmxAuthenticationTest {

    @Test
    public void onlyTheJmxUserGetsIn() throws Exception {
        int port;
        // Borrows a free port number by opening and closing a socket, then puts the RMI registry
        // on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        LocateRegistry.createRegistry(port);
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl");
        // Subclass with fixed statistics; regex, flags and includeNull are ignored.
        OSEMXBean bean = new OSEMXBeanImpl(null) {
            @Override
            public OSEStats getStats(String regex, int flags, boolean includeNull) {
                OSEStats s = new OSEStats();
                s.add(new CountStat("Run.Failed", "failed", 3));
                return s;
            }
        };
        // Registered as a standard MBean under the OSEMXBean interface; false means it is not
        // treated as an MXBean.
        mbs.registerMBean(new StandardMBean(bean, OSEMXBean.class, false), name);
        HashMap<String, Object> env = new HashMap<String, Object>();
        env.put("jmx.remote.authenticator", new Authenticator("operator", "secret"));
        // Server and client take the service URL from the same helper, so both use one address for
        // this host and port.
        JMXServiceURL url = OSEJMXClient.getJMXServiceURL("localhost", port);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        server.start();
        try {
            OSEJMXClient client = new OSEJMXClient(url, name, "operator", "secret", false);
            // The Run.Failed count of 3 is what getNumTransFailed reports.
            assertEquals(3, client.getProxy().getStats(".*", 2, false).getNumTransFailed());
            client.close();
            try {
                // Wrong password: the connection is refused with a SecurityException and no client
                // is created.
                new OSEJMXClient(url, name, "operator", "wrong", false);
                fail();
            } catch (SecurityException expected) {
            }
        } finally {
            server.stop();
        }
    }
}
