/*
 * Base for JMX-based tools: run0 builds a client for the OSE bean, passes the subclass the MXBean
 * proxy, and closes the client in a finally block even when run throws. run0 is final, so
 * subclasses supply only run, though they may override getJmxClient.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * Abstract parent for jmx tools. Creates and closes a {@code OSEJMXClient}. Subclasses call the operations
 * of the {@code OSEMXBean} proxy.
 */
public abstract class JmxTool extends ConfiguredTool {

    protected JmxTool(String... args) {
        super(args, "ose", "ose.xml");
    }

    @Override
    public final void run0() throws Exception {
        final OSEJMXClient jmxClient = getJmxClient();
        try {
            run(jmxClient.getProxy());
        } finally {
            jmxClient.close();
        }
    }

    protected abstract void run(OSEMXBean mxBean) throws Exception;

    /**
     * Always targets "localhost" on the configured jmxPort, with a fixed object name. The SSL flag
     * also comes from the OSE config.
     */
    protected OSEJMXClient getJmxClient() {
        OSE ose = getBean(beanName, OSE.class);
        // The JMX credentials supply the username and decoded password handed to the client.
        OmrHelper.Credential credential = ose.getCredentialsStore().getCredentials(UserType.JMX);

        try {
            JMXServiceURL url =
                    OSEJMXClient.getJMXServiceURL("localhost", ose.config.jmxPort);
            ObjectName name = new ObjectName("com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl");
            return new OSEJMXClient(url, name,
                    credential._username, credential._decodedPasswd, ose.config.jmxSSLEnabled);
        } catch (MalformedObjectNameException e) {
            // Both checked failures get the same message, with the original exception kept as the
            // cause.
            throw new ConfigurationException("connection failed", e);
        } catch (IOException e) {
            throw new ConfigurationException("connection failed", e);
        }
    }
}
