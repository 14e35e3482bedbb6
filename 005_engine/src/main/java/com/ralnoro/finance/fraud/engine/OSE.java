/*
 * Runs the engine process: Main loads an OSE bean from configuration, calls start, then blocks
 * until shutdown wakes it. start wires the shared pieces in a fixed order (stats, executor,
 * cluster, SAS, MEH, JMX, connectors, metadata, alerts, listeners) and stamps startMilliTime last,
 * which gates isInitializationComplete and stats reporting. Transactions enter through
 * submitToExecutor into a bounded ThreadPoolExecutor built from OSEConfig. A redeploy swaps the
 * volatile sas reference under redeployLock; the leader broadcasts it, and the other members
 * receive it through redeployRequested. shutdown stops the same pieces, roughly in reverse, and
 * then releases Main.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.alert.AlertService;
import com.ralnoro.finance.fraud.engine.client.ClientException;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.CountStat;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.client.utils.NamedThreadFactory;
import com.ralnoro.finance.fraud.engine.client.utils.Packages;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.io.mq.MqUtils;
import com.ralnoro.finance.fraud.engine.jmx.Authenticator;
import com.ralnoro.finance.fraud.engine.jmx.OSEMXBeanImpl;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHCache;
import com.ralnoro.finance.fraud.engine.sas.ClusterSAS;
import com.ralnoro.finance.fraud.engine.sas.DeploymentId;
import com.ralnoro.finance.fraud.engine.sas.SAS;
import com.ralnoro.finance.fraud.engine.util.CredentialsStore;
import com.ralnoro.finance.fraud.engine.util.Ode42M1;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.engine.util.Utils;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import io.netty.bootstrap.Bootstrap;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import net.openhft.chronicle.map.ChronicleMap;

import org.apache.log4j.Logger;

/**
 * Acts as the cluster listener for role changes and redeploy requests, as the root visitable for
 * statistics, and as the shutdownable unit run by the JVM shutdown hook.
 */
public class OSE
    implements Cluster.Listener, Stat.Visitable, Shutdownable
{
    final Logger logger = Logger.getLogger(OSE.class);

    public static void main(final String[] args)
    {
        new Main(args).run();
    }

    /**
     * Fixed at construction; start, clusterRoleChanged, shutdown and accept each iterate it in
     * array order.
     */
    private final Connector[] connectors;

    public final MetadataService metadataService;
    public final OSEConfig config;

    public MessageAPIEncoding messageApiEncoding;

    @Ode42M1 public boolean is42M1;

    public MEH meh;
    /**
     * Volatile because redeploySAS replaces it while other threads read it; a reader may still
     * hold the previous instance for up to clusterRedeployInFlightWaitSeconds before that instance
     * is stopped.
     */
    public volatile SAS sas;

    /**
     * Volatile because the metadata listener registered in start swaps in a new instance on each
     * metadata change; when it is null, alerts are off and each use of it is skipped.
     */
    volatile AlertService alertService;

    /**
     * Created in start; submitToExecutor wraps its execute call with a retry on rejection.
     */
    public ThreadPoolExecutor executor;
    public Stats stats;

    private CredentialsStore credentialsStore;
    private JMXConnectorServer jmxConnectorServer;

    private ShutdownHook shutdownHook;
    private Main main;

    /**
     * Serialises redeploys: the leader's own call uses tryLock and gives up if the lock is held,
     * while redeployRequested threads wait for it.
     */
    private final ReentrantLock redeployLock = new ReentrantLock();

    /**
     * Grown by copy on each addListener; the listeners are notified once, inside start.
     */
    private Listener[] listeners = new Listener[0];

    public Cluster cluster;

    /**
     * Maps the four constructor arguments to named bean properties so a bean factory can build
     * this object; config always starts as OSEConfig defaults and is filled through its setters.
     */
    @ConstructorProperties({"meh", "sas", "connectors", "metadataService"})
    public OSE(final MEH meh, final SAS sas, final Connector[] connectors, final MetadataService svc) {
        config = new OSEConfig();
        this.connectors = connectors;
        this.meh = meh;
        this.sas = sas;
        this.metadataService = svc;
    }

    public void setAlertService(final AlertService alertSvc) {
        alertService = alertSvc;
    }

    public AlertService getAlertService() {
        return alertService;
    }

    public OSEConfig getConfig()
    {
        return config;
    }

    public void setConfig(OSEConfig config)
    {
        // The config object is final and shared by reference, so replacing it is refused and this
        // always throws; settings change through the OSEConfig setters instead.
        assert config != null; // Must never be null.
        throw new OSEAssertionException();
    }

    public void setCredentialsStore(final CredentialsStore store) {
        credentialsStore = store;
    }

    public CredentialsStore getCredentialsStore() {
        return credentialsStore;
    }

    public Connector[] getConnectors()
    {
        return connectors;
    }

    /**
     * Registered with the JVM in start so that a process exit runs shutdown; its thread is named
     * from config.name, e.g. "Engine Shutdown" with the default name.
     */
    private class ShutdownHook extends LoggingThread
    {
        ShutdownHook()
        {
            super(Thread.currentThread().getThreadGroup(), new Runnable() { public void run() { OSE.this.shutdown(); } },
                  OSE.this.config.name + " Shutdown");
        }
    }

    /**
     * Must be called once before other use, and the step order matters: the executor exists before
     * connectors start, messageApiEncoding must already be set before meh.start, and
     * startMilliTime is written last so accept and isInitializationComplete report nothing until
     * every part is up. Any exception propagates to Main.run0, which logs it and calls shutdown.
     */
    synchronized void start(final Main main) throws Exception
    {
        this.main = main;
        this.stats = new Stats();
        shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        // A cluster injected through setCluster is kept; otherwise the engine runs as a standalone
        // cluster.
        if (this.cluster == null) {
            this.cluster = new StandaloneCluster();
        }
        logger.info(Packages.implementationInfo(OSE.class));
        logger.info(Packages.implementationInfo(Transaction.class));
        logger.info(Packages.implementationInfo(Bootstrap.class));
        logger.info(Packages.implementationInfo(ChronicleMap.class));

        // A ThreadPoolExecutor adds threads beyond threadCoreCount only once this queue is full,
        // so with the defaults (1 core, queue 5000) a second thread starts only when 5000
        // transactions are waiting; with threadLimit threads busy and the queue full, execute
        // throws RejectedExecutionException, which submitToExecutor retries.
        final ArrayBlockingQueue<Runnable> queue =
            new ArrayBlockingQueue<Runnable>(config.realtimeQueueLength, config.queueFairLock);
        final ThreadFactory tf = new NamedThreadFactory(config.name, config.daemon);
        this.executor =
            new ThreadPoolExecutor(config.threadCoreCount, config.threadLimit, config.threadKeepAliveSeconds,
                                   TimeUnit.SECONDS, queue, tf);

        cluster.addListener(this);
        cluster.init();

        // One context shared by sas, meh, the connectors, the metadata service and the alert
        // service.
        ServerContext ctx = new ServerContext(this);
        this.sas.start(ctx);

        assert messageApiEncoding != null;
        meh.start(ctx);

        startJMX();

        for (final Connector c : connectors) c.start(ctx);
        this.metadataService.start(ctx);
        // On each metadata change a new AlertService is built from the new view and the previous
        // instance and stored in the volatile field; when no alert service was set, metadata
        // changes leave alerts off.
        this.metadataService.addListener(new MetadataService.Listener()
                                         {
                                             public void metadataChanged(final MetadataService.View view) throws SQLException {
                                                 if (alertService != null) {
                                                     alertService = new AlertService(metadataService.database, view, alertService);
                                                 }
                                             }
                                         });
        if (alertService != null) alertService.start(ctx);

        // Listeners run after every service has started, before cluster.start and before
        // startMilliTime is set.
        for (Listener listener : listeners) {
            listener.initializationComplete(this);
        }

        cluster.start();

        // Non-zero from here on; this flips isInitializationComplete and enables stats in accept
        // and the summary that shutdown logs.
        startMilliTime = System.currentTimeMillis();
        logger.info("ready");
    }

    /**
     * Entry point for operator-triggered redeploys: only the leader may start one, using a new
     * DeploymentId from its own member id. It does not wait for a redeploy already running; true
     * means the call was skipped because the lock was held.
     */
    public boolean redeploySAS() {
        if (cluster.isLeader()) {
            return redeploySAS(false, new DeploymentId(cluster.getSelf().memberId));
        } else {
            throw new IllegalStateException("Redeploy has to be done from the leader.");
        }
    }

    /**
     * Returns true when no redeploy happened (lock busy in non-blocking mode, or interrupted while
     * waiting) and false after a completed swap; a failure of sas.redeploy surfaces as
     * ClientException once the finally has released the lock.
     */
    boolean redeploySAS(boolean block, DeploymentId deploymentId) {
        if (block) {
            try {
                redeployLock.lockInterruptibly();
            } catch (InterruptedException e) {
                logger.debug("redeploy interrupted");
                Thread.currentThread().interrupt();
                return true;
            }
        } else {
            if (!redeployLock.tryLock()) {
                return true;
            }
        }
        logger.debug("redeploy(" + block + ", " + deploymentId + ")");
        try {
            long st = System.currentTimeMillis();
            SAS newSAS;
            try {
                // The new SAS is built from the current one before anything is swapped, so a
                // failure here leaves the running sas untouched.
                newSAS = sas.redeploy(deploymentId);
            } catch (Throwable e) {
                logger.error("redeploy "+deploymentId+" failed", e);
                throw new ClientException("Could not redeploy SAS: " + e.getMessage());
            }
            boolean leader = cluster.isLeader();
            // Only the leader broadcasts and then waits for its own build time plus
            // clusterRedeployExtraWaitSeconds, giving the other members time to build theirs; e.g.
            // a 2000 ms build with the default 5 s extra sleeps 7000 ms before the leader
            // switches.
            if (leader) {
                cluster.sendRedeploySAS(deploymentId);
                long millis =
                    (System.currentTimeMillis() - st) + TimeUnit.SECONDS.toMillis(config.clusterRedeployExtraWaitSeconds);
                sleep(millis);
            }
            // After the swap, new reads of the volatile field see newSAS; the in-flight wait
            // (default 5 s) lets work that already read oldSAS finish before it is stopped.
            SAS oldSAS = sas;
            sas = newSAS;
            sleep(TimeUnit.SECONDS.toMillis(config.clusterRedeployInFlightWaitSeconds));
            // A ClusterSAS is stopped through stopOldSAS, with any failure only logged; other
            // implementations are shut down directly, so their exceptions propagate to the caller
            // after the lock is released.
            if (oldSAS instanceof ClusterSAS) {
                try {
                    ((ClusterSAS)oldSAS).stopOldSAS();
                } catch (Throwable t) {
                    logger.warn("Old SAS session did not shutdown cleanly", t);
                }
            } else {
                oldSAS.shutdown();
            }
            // Recorded in stats so clients see when the last deploy finished.
            long et = stats.lastDeployMilliTime = System.currentTimeMillis();
            logger.info("Deployed generation "+deploymentId.generation+" in "+Utils.format(et-st, TimeUnit.MILLISECONDS));
        } finally {
            redeployLock.unlock();
        }
        return false;
    }

    /**
     * Sleeps without throwing: an interrupt ends the wait early and sets the thread's interrupt
     * flag again, so redeploySAS continues its remaining steps with a shorter pause.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.debug(e, e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates an RMI registry on jmxPort with the given socket factories. If the port is already
     * exported (ExportException) and a registry reference can be obtained for it, that registry is
     * reused; every other failure becomes a ConfigurationException.
     */
    private void startRmiRegistry(final RMIClientSocketFactory rmiClientSocketFactory,
                                  final RMIServerSocketFactory rmiServerSocketFactory)
    {
        try {
            LocateRegistry.createRegistry(config.jmxPort, rmiClientSocketFactory, rmiServerSocketFactory);
            logger.info("RMI registry (port " + config.jmxPort + ") started");
        } catch (RemoteException e) {
            try {
                if (e instanceof ExportException && LocateRegistry.getRegistry(config.jmxPort)!=null) {
                    logger.info("RMI registry (port " + config.jmxPort + ") already running");
                    return;
                }
            } catch (RemoteException e1) {}
            throw new ConfigurationException("Can't create RMI registry (port " + config.jmxPort + ").", e);
        }
    }

    /**
     * Registers an OSEMXBeanImpl for this engine under config.mbeanName. A malformed name or one
     * already registered is a configuration error; the other two exceptions are not expected for
     * this bean and become OSEAssertionException.
     */
    private void registerMBean(final MBeanServer mbs)
    {
        try {
            final ObjectName name = new ObjectName(config.mbeanName);
            mbs.registerMBean(new OSEMXBeanImpl(this), name);
            logger.info(name + " registered with platform MBeanServer");
        } catch (MalformedObjectNameException e) {
            throw new ConfigurationException(e);
        } catch (InstanceAlreadyExistsException e) {
            throw new ConfigurationException(e);
        } catch (MBeanRegistrationException e) {
            throw new OSEAssertionException(e); // Should be impossible.
        } catch (NotCompliantMBeanException e) {
            throw new OSEAssertionException(e); // Should be impossible.
        }
    }

    /**
     * Best-effort removal during shutdown; every checked failure is ignored so that stopJMX still
     * stops the connector server.
     */
    private void unregisterMBean()
    {
        try {
            final ObjectName name = new ObjectName(config.mbeanName);
            jmxConnectorServer.getMBeanServer().unregisterMBean(name);
        } catch (MBeanRegistrationException e) {
        } catch (InstanceNotFoundException e) {
        } catch (MalformedObjectNameException e) {
        }
    }

    /**
     * Builds the service URL from jmxHost and jmxPort, checks clients against the JMX credentials
     * from the credentials store, and uses the same socket factories for RMI calls and the JNDI
     * lookup; jmx.remote.jndi.rebind set to true makes the connector replace an existing registry
     * binding of the same name.
     */
    private JMXConnectorServer startJMXConnectorServer(final MBeanServer mbs,
                                                       final RMIClientSocketFactory rmiClientSocketFactory,
                                                       final RMIServerSocketFactory rmiServerSocketFactory) throws IOException
    {
        final JMXServiceURL url = OSEJMXClient.getJMXServiceURL(config.jmxHost, config.jmxPort);
        final HashMap<String,Object> env = new HashMap<String,Object>();
        final OmrHelper.Credential creds = credentialsStore.getCredentials(UserType.JMX);
        env.put("jmx.remote.authenticator", new Authenticator(creds._username, creds._decodedPasswd));
        env.put("jmx.remote.rmi.client.socket.factory", rmiClientSocketFactory);
        env.put("jmx.remote.rmi.server.socket.factory", rmiServerSocketFactory);
        env.put("com.sun.jndi.rmi.factory.socket", rmiClientSocketFactory);
        env.put("jmx.remote.jndi.rebind", "true");
        final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        server.start();
        logger.info("MBeanServer bound to " + url);
        return server;
    }

    /**
     * Called from start after meh.start, with a fixed internal order: socket factories are chosen
     * first, then the MBean is registered, then a registry is started only when jmxHost is
     * localhost, and the connector server is bound last.
     */
    private void startJMX() throws IOException
    {
        // An existing setting of this property is kept; only when it is absent are random RMI
        // object ids turned on.
        if (System.getProperty("java.rmi.server.randomIDs") == null) {
            System.setProperty("java.rmi.server.randomIDs", "true");
        }

        final RMIClientSocketFactory rmiClientSocketFactory;
        final RMIServerSocketFactory rmiServerSocketFactory;
        // SSL needs the keystore path as a system property; its password comes from the
        // credentials store for config.sslUser and is written to javax.net.ssl.keyStorePassword,
        // where the default SSL setup used by these socket factories reads it.
        if (config.jmxSSLEnabled) {
            if (System.getProperty("javax.net.ssl.keyStore") == null) {
                throw new ConfigurationException("JMX with SSL is requested but the system property javax.net.ssl.keyStore is not set.");
            }
            OmrHelper.Credential sslCred = credentialsStore.getCredentials(config.sslUser);
            System.setProperty("javax.net.ssl.keyStorePassword", sslCred._decodedPasswd);
            rmiClientSocketFactory = new SslRMIClientSocketFactory();
            rmiServerSocketFactory = new SslRMIServerSocketFactory();
        } else {
            // Without SSL, both directions use the JVM-wide RMI socket factory.
            RMISocketFactory socketFactory = RMISocketFactory.getSocketFactory();
            rmiClientSocketFactory = socketFactory;
            rmiServerSocketFactory = socketFactory;
        }

        MBeanServer mbeanSvr = ManagementFactory.getPlatformMBeanServer();
        registerMBean(mbeanSvr);
        if (config.jmxHost.equals("localhost")) {
            startRmiRegistry(rmiClientSocketFactory, rmiServerSocketFactory);
        }
        jmxConnectorServer = startJMXConnectorServer(mbeanSvr, rmiClientSocketFactory, rmiServerSocketFactory);
    }

    /**
     * Requires jmxConnectorServer to be set; shutdown only calls this when it is.
     */
    private void stopJMX()
    {
        unregisterMBean();
        try {
            jmxConnectorServer.stop();
        } catch (IOException e) {
            logger.warn("Exception during shutdown of JMX", e);
        }
    }

    // ---------------------------------------
    // Begin Cluster.Listener implementation
    // ---------------------------------------

    public synchronized void clusterRoleChanged(final Cluster.Role role, final Cluster.Member leader)
    {
        // Each connector is told first, then sas along with the leader; the method is synchronized
        // with start and shutdown, so a role change does not interleave with either of them.
        for (final Connector c : connectors) c.clusterRoleChanged(role);
        sas.clusterRoleChanged(role, leader);
    }

    /**
     * Stops the parts in dependency order: connectors stop taking work, the executor drains for up
     * to executorTerminationTimeoutSeconds (default 60), and then the connectors, cluster,
     * services and JMX stop. The final notify releases Main.run0 from its wait.
     */
    public synchronized void shutdown()
    {
        logger.info("shutting down");

        // removeShutdownHook throws IllegalStateException while the JVM is already shutting down,
        // as it is when this runs from the hook itself; the shutdown continues either way.
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
        }

        for (final Connector c : connectors) c.prepareToShutdown();
        if (executor != null) {
            executor.shutdown();
            try {
                int secs = config.executorTerminationTimeoutSeconds; 
                executor.awaitTermination(secs, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (final Connector c : connectors) c.shutdown();
        if (cluster != null) cluster.shutdown();

        Services.shutdown(sas);
        Services.shutdown(meh);
        Services.shutdown(alertService);
        Services.shutdown(metadataService);
        if (jmxConnectorServer != null) stopJMX();

        // The final statistics summary is logged only after a completed start, since accept
        // returns nothing before that.
        if (startMilliTime != 0) {
            OSEStats stats = new OSEStats();
            accept(stats);
            logger.info("\n" + stats);
        }

        // Set before the notify; run0 rechecks it in its loop under the same monitor, so it sees
        // the value whether it is already waiting or about to check.
        main.terminated = true;

        synchronized(main) {
            main.notify();
        }
    }

    /**
     * Command-line host: ConfiguredTool gets the arguments along with "ose" and "ose.xml", and
     * run0 takes the configured OSE bean, starts it and then parks the main thread until shutdown
     * sets terminated.
     */
    public static final class Main extends ConfiguredTool
    {
        private OSE ose;
        volatile boolean terminated = false;

        public Main(String ... args)
        {
            super(args, "ose", "ose.xml");
            MqUtils.disableStderr();
            // Compares references deliberately: Integer.valueOf returns one cached object for 1000
            // only when the Integer cache reaches at least 1000, so two different objects mean the
            // cache is too small and startup is refused.
            if (Integer.valueOf(1000) != java.lang.Integer.valueOf(1000)) {
                throw new ConfigurationException("System property \"java.lang.Integer.IntegerCache.high\" is not set. It must be >=1000.");
            }
        }

        public void run0() throws Exception
        {
            // Any failure during start or while waiting is logged as fatal and followed by a
            // shutdown of whatever was built.
            try {
                ose = getBean(this.beanName, OSE.class);
                ose.start(this);
                synchronized(this) {
                    // The loop guards against spurious wake-ups; only shutdown sets terminated and
                    // notifies.
                    while (!terminated) {
                        wait();
                    }
                }
            } catch (Throwable t) {
                fatal(t);
                Services.shutdown(ose);
            }
        }

        /**
         * Logs the throwable with its stack trace; if the logger itself throws, it falls back to
         * one line of the throwable and its causes joined by " :: ", e.g. "A :: B :: C", stopping
         * at a null cause or at a cause that is its own throwable.
         */
        void fatal(final Throwable t)
        {
            try {
                logger.fatal("\n", t);
            } catch (Throwable e) {
                final StringBuilder sb = new StringBuilder();
                sb.append(t.toString());
                Throwable th = t;
                while (true) {
                    final Throwable cause = th.getCause();
                    if (cause == null || cause == th) {
                        break;
                    }
                    th = cause;
                    sb.append(" :: ").append(th.toString());
                }
                logger.fatal(sb);
            }
        }
    }

    public void setCluster(final Cluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Allowed only when serverMode is DEV; in PROD or TEST it throws IllegalStateException. A MEH
     * without a cache is left as is.
     */
    public void clearCache() {
        if (config.serverMode != OSEConfig.MODE.DEV) {
            throw new IllegalStateException("Clear cache allowed only in DEV mode, current mode:"+config.serverMode);
        }
        MEHCache cache = meh.cache;
        if (cache != null) {
            meh.cache.clear();
        }
    }



    /**
     * Cluster callback: the redeploy runs on a new daemon thread in blocking mode, so this method
     * returns at once, and a request that arrives during another redeploy waits for the lock
     * instead of being dropped. Exceptions and errors are only logged, since nothing waits on the
     * thread.
     */
    public void redeployRequested(final DeploymentId deploymentId) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    redeploySAS(true, deploymentId);
                } catch (RuntimeException e) {
                    logger.error("redeploy "+deploymentId+" failed", e);
                } catch (Error e) {
                    logger.error("redeploy "+deploymentId+" failed", e);
                }
            }
        };
        Thread t = new Thread(r, "Redeploy");
        t.setDaemon(true);
        t.start();
    }

    public void exportMEHData(String directory) {
        meh.exportMEHData(directory);
    }

    public void importMEHData(String directory) {
        meh.importMEHData(directory);
    }

    /**
     * Visits the engine stats, meh, sas, each connector's executeAction, the alert service and the
     * metadata service, in that order.
     */
    public void accept(final Stat.Visitor visitor)
    {
        if (!isInitializationComplete()) return; // Don't send partial results before startup has completed.

        stats.accept(visitor);
        meh.accept(visitor);
        Stat.visit(sas, visitor);
        for (final Connector c : connectors) c.executeAction.accept(visitor);
        Stat.visit(alertService, visitor);
        Stat.visit(metadataService, visitor);
    }

    public int purgeMEH(String arguments)
    {
        return meh.purgeMEH(arguments);
    }

    // NOTE: There is no getter for cluster.

    public class Stats implements Stat.Visitable
    {
        /**
         * Fixed when start creates this object; lastDeployMilliTime and lastStatResetMilliTime
         * start equal to it until a redeploy or a reset.
         */
        public final long createMilliTime = System.currentTimeMillis();
        public volatile long lastDeployMilliTime;
        public volatile long lastStatResetMilliTime;
        /**
         * Counts failed transactions; resetStats zeroes it together with engineRun.
         */
        public final AtomicLong failedTransactionCount = new AtomicLong();
        public final ElapsedTimeStats engineRun;

        public Stats()
        {
            this.lastStatResetMilliTime = createMilliTime;
            this.lastDeployMilliTime = createMilliTime;
            engineRun = new ElapsedTimeStats(OSEStats.WellKnownName.ENGINE_RUN.name, "Elapsed times and error count for executing a transaction.");
        }

        /**
         * Clears the counters and elapsed-time figures and stamps the reset time; the creation and
         * last-deploy times are kept.
         */
        public void resetStats()
        {
            engineRun.reset();
            lastStatResetMilliTime = System.currentTimeMillis();
            failedTransactionCount.set(0L);
        }

        /**
         * Builds the count stats fresh on each visit; the queue depth is a live read of the
         * executor's queue size, so the executor must already exist.
         */
        public void accept(final Stat.Visitor visitor)
        {
            visitor.visit(engineRun);
            visitor.visit(new CountStat(OSEStats.WellKnownName.FAILED.name,
                                        "The number of transactions for which fail() was called including uncaught" +
                                        " exceptions and the use of SetTransactionError action.",
                                        failedTransactionCount.get()));
            visitor.visit(new CountStat(OSEStats.WellKnownName.ARD_QUEUE_DEPTH.name,
                                        "The current number of transactions awaiting an engine thread.",
                                        executor.getQueue().size()));
        }

        /**
         * Fills a client snapshot with the timestamps and up-time, then runs the full OSE.accept
         * over it, which adds no counters until start has completed.
         */
        public OSEStats getClientStats()
        {
            OSEStats stat = new OSEStats();
            stat.startedMilliTime = createMilliTime;
            stat.lastDeployedMilliTime = lastDeployMilliTime;
            stat.lastStatsResetMilliTime = lastStatResetMilliTime;
            stat.setUpTime(OSE.this.getStartupMilliTime());
            OSE.this.accept(stat);
            return stat;
        }
    }

    /**
     * Blocks the caller until the executor accepts the transaction, pausing realtimeResubmitPause
     * ms after each rejection; the rejection is rethrown once the executor is shut down or the
     * thread is interrupted. The start time is stamped once, so queueing and retry time count
     * toward it.
     */
    public void submitToExecutor(final com.ralnoro.finance.fraud.engine.ServerTransaction txn)
    {
        txn.setStartTime();
        boolean done = false;
        while (!done) {
            try {
                executor.execute(txn);
                done = true;
            } catch (RejectedExecutionException e) {
                if (executor.isShutdown()) throw e;
                logger.warn("Execution rejected, retrying in " + config.realtimeResubmitPause + " milliseconds.", e);
                try { Thread.sleep(config.realtimeResubmitPause); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); throw e; }
            }
        }
    }

    // ---- listeners ----

    private long startMilliTime;

    /**
     * Implementations receive a single callback, from start, after all services have started;
     * addListener must be called before then.
     */
    public interface Listener
    {
        void initializationComplete(OSE ose);
    }

    /**
     * startMilliTime is set at the end of start and never cleared, so this is false while starting
     * and true afterwards, including after shutdown.
     */
    public boolean isInitializationComplete()
    {
        return startMilliTime != 0L;
    }

    /**
     * Grows the array by one per call, e.g. from length 2 to 3 with the new listener at index 2;
     * duplicates are kept, and each copy is notified.
     */
    public void addListener(final Listener listener)
    {
        assert !isInitializationComplete();
        final int prevLen = listeners.length;
        listeners = Arrays.copyOf(listeners, prevLen + 1);
        listeners[prevLen] = listener;
    }

    /**
     * Zero until start completes, then the wall-clock time in milliseconds at which it did.
     */
    public long getStartupMilliTime()
    {
        return startMilliTime;
    }
}
