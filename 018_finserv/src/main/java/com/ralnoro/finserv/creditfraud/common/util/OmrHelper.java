package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IOMIHelper;
import com.ralnoro.meta.SASOMI.ISecurity_1_1;
import com.ralnoro.meta.SASOMI.ISecurity_1_1Helper;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.connection.TrustedPeerCredential;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.omg.CORBA.StringHolder;

public class OmrHelper implements AutoCloseable {

    public static Logger log = Logger.getLogger(OmrHelper.class);

    static final String NAME_METACFGFILE = "metadata configuration file ";
    static final String NAME_METASERVER = "metadata server";
    static final String DEFAULT_METACFGFILE = "metadataConfig.xml";

    // Meta layer
    private MdFactory _factory;
    private MdOMRConnection _connection;

    // Core layer
    private IOMI _iOMI;

    private boolean _connected = false; // tracks if we are connected

    private final int _omrPort;
    private final String _omrHost; // used for beginning connect attempt
    /**
     * Holds the full path to the configuration file. It stays null until setMetaConfigPath finds
     * an existing file.
     */
    private final AtomicReference<String> cfgpath = new AtomicReference<String>();
    private MetaServerConfig _cfgConnected; // used to remember which config used. Mostly for logging.

    static final String OPT_DOMAIN = "-authdomain";
    static final String OPT_CFG    = "-config";
    static final String OPT_HOST   = "-host";
    static final String OPT_PORT   = "-port";
    static final String OPT_USAGE  = "-usage";
    static final String OPT_TRACE  = "-trace";
    static final String OPT_HELP   = "-help";
    
    static final String OPT_DOMAIN_USAGE    = "-authdomain <domain name>";
    static final String OPT_CFG_USAGE       = "-config <path to file>";
    static final String OPT_HOST_USAGE      = "-host <host name>";
    static final String OPT_PORT_USAGE      = "-port <port number>";
    
    public OmrHelper(String omrHost, int omrPort) {
        _omrHost = omrHost;
        _omrPort = omrPort;
    }

    public OmrHelper() {
        _omrHost = null;
        // With no host and port (-1), only the configuration files supply servers.
        _omrPort = -1;
    }

    /** Servers from the configuration files only, logging at that level. */
    public OmrHelper(Level logLevel) {
        this();
        log.setLevel(logLevel);
    }
    
    public String getUsername() {
        // USERDOMAIN is appended only when that system property is non-blank. For example, user
        // "user" and domain "CORP" give "user@CORP".
        String username = System.getProperty("user.name").trim();
        String domain = System.getProperty("USERDOMAIN");
        if (!StringUtil.isEmptyIgnoreSpace(domain)) {
            username += "@" + domain;
        }
        return username;
    }

    public void connect() throws OmrException {
        Collection<MetaServerConfig> msCfgs = null;
        try {
            msCfgs = getOtherMetadataServers();
        } catch (Exception ex) {
            throw new OmrException("Could not find a metadata server", ex);
        }
        // The first server that accepts the connection wins, and the rest are never tried.
        for (MetaServerConfig msCfg : msCfgs) {
            if (connect(msCfg)) {
                break;
            }
        }
        if (!_connected) {
            throw new OmrException("Could not connect to a metadata server");
        }
    }

    /**
     * Connect to a meta data server
     * 
     * @param msCfg
     * @return true if successfully connected
     */
    private boolean connect(MetaServerConfig msCfg) {
        // set to use config passed in
        String _omrHost = msCfg.getHostName();
        int _omrPort = msCfg.getPort();
        log.debug("Attempt connect to " + msCfg.toString());

        try {
            ConnectionInterface cx = null;
            /*
             * CREATE THE CONNECTION -------------------------------------------- The ServerBridge is the object that IIOP connects to. In this case, we are talking to the port on which the object server is running on the OMR server.
             */
            BridgeServer server = new BridgeServer("0217e202-b560-11db-ad91-001083ff6836", _omrHost, _omrPort);

            /*
             * ConnectionFactoryConfiguration points to a ServerBridge. Since this is a direct TCPIP connection using this interface, we must tell it directly which bridge to use (the rest is automatically generated using standard values)
             */
            ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(server);

            /*
             * the ConnectionFactoryManager collects the configured factories and manages the creation and re-use of the ConnectionFactory objects
             */
            ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();

            // get the factory for the configured bridge
            ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);

            TrustedPeerCredential cred = new TrustedPeerCredential();

            /*
             * The IOM connection is the physical link that connects to the server. Note that while the ConnectionFactory objects will re-use existing connections to the server, they will use the credentials specified for that connection. You should not fold the credentials in with the point-to-point connection data or you will be limited to one credential per machine
             */
            cx = cxf.getConnection(cred);

            // getObject() returns a CORBA.Object - narrow it to an IOMI
            org.omg.CORBA.Object obj = cx.getObject();
            _iOMI = IOMIHelper.narrow(obj);

            // Meta layer
            _factory = new MdFactoryImpl(false);
            _connection = _factory.getConnection();
            _connection.setCMRHandle(_iOMI);

            _connected = true;
            _cfgConnected = msCfg;
            log.info("Successfully connected to " + msCfg.toString());

        } catch (Exception e) {
            // we will report error at end if no connection is made to any server
            log.warn("Error connecting to metadata server " + msCfg.toString(), e);
        }

        // A failed attempt can leave a factory or handle half set up. close() clears them and
        // resets _connected before the next server is tried.
        if (!_connected) {
            // if we only partically opened a connection then close cleans things up for the next attempt
            close();
        }
        return _connected;
    }

    /**
     * Collect the metadata server configurations: the host and port given at
     * construction, then the servers listed in the configured file or, failing
     * that, in the file under SASCONFIG.
     * 
     * @return Collection of configurations. Never null, but may be empty.
     */

    public Collection<MetaServerConfig> getOtherMetadataServers() throws ServiceException {
        // Order matters because connect() tries these in turn. The host and port given at
        // construction come first, then the servers from one file.
        Collection<MetaServerConfig> metaConfigs = new ArrayList<MetaServerConfig>();
        if (_omrHost != null && _omrPort > 0) {
            metaConfigs.add(new MetaServerConfig(_omrHost, _omrPort));
        }
        // metaConfigs is never null
        String configPath = cfgpath.get();
        if (configPath != null) {
            Collection<MetaServerConfig> moreConfigs = null;
            try {
                moreConfigs = getClusteredMetadataServers(configPath);
            } catch (ServiceException e) {
                // File errors are logged rather than thrown, so the result can be empty. connect()
                // then fails with "Could not connect".
                log.warn("Error accessing configuration " + configPath, e);
            }
            if (moreConfigs != null && !moreConfigs.isEmpty()) {
                metaConfigs.addAll(moreConfigs);
                return metaConfigs;
            }
        }
        // look for the configuration file under SASCONFIG
        configPath = System.getenv("SASCONFIG");
        if (configPath != null) {
            Collection<MetaServerConfig> moreConfigs = null;
            try {
                configPath += "/" + DEFAULT_METACFGFILE;
                moreConfigs = getClusteredMetadataServers(configPath);
            } catch (ServiceException e) {
                log.warn("Error accessing SASCONIFG based configuration " + configPath, e);
            }
            if (moreConfigs != null && !moreConfigs.isEmpty()) {
                metaConfigs.addAll(moreConfigs);
                return metaConfigs;
            }
        }

        return metaConfigs;

    }

    /**
     * Given path to metadata configuration file, find all the metadata servers
     * listed in it.
     * 
     * @param configPath
     * @return Collection of configurations. Never null, but may be empty.
     * @throws ServiceException
     */
    public Collection<MetaServerConfig> getClusteredMetadataServers(String configPath) throws ServiceException {
        Collection<MetaServerConfig> metaConfigs = new ArrayList<MetaServerConfig>();
        File metadataConfigFile = new File(configPath);
        // A missing file is an error, not an empty result.
        if (!metadataConfigFile.exists()) {
            log.error("Missing metadata configuration file " + configPath);
            throw new ServiceException("Missing metadata configuration file " + configPath);
        }
        // TCPIPConnection element indicates a Metadata connection
        InputStream metadataConfigStream = null;
        XMLStreamReader xmlStreamReader;
        try {
            metadataConfigStream = new FileInputStream(metadataConfigFile);
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // External entities are turned off, so the file cannot pull other files or URLs into
            // the parse.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xmlStreamReader = xmlInputFactory.createXMLStreamReader(metadataConfigStream);
            String host = null;
            String port = null;
            while (xmlStreamReader.hasNext()) {
                int eventType = xmlStreamReader.next();
                switch (eventType) {
                case XMLStreamReader.START_ELEMENT:
                    // fall through
                case XMLStreamReader.START_DOCUMENT:
                    if ("TCPIPConnection".equalsIgnoreCase(xmlStreamReader.getLocalName())) {
                        try {
                            String name = xmlStreamReader.getAttributeValue(null, "Name");
                            // Only TCPIPConnection elements whose Name contains "metadata" in any
                            // case are used.
                            if (name != null && (name.toUpperCase().contains("METADATA"))) {
                                host = xmlStreamReader.getAttributeValue(null, "HostName");
                                if (host == null) {
                                    throw new ServiceException("Missing HostName attribute in " + DEFAULT_METACFGFILE + " file");
                                }
                                port = xmlStreamReader.getAttributeValue(null, "Port");
                                if (port == null) {
                                    throw new ServiceException("Missing Port attribute in " + DEFAULT_METACFGFILE + " file");
                                }
                                MetaServerConfig msc = new MetaServerConfig(host, port);
                                // Entries equal by host, ignoring case, and port are added once,
                                // keeping the first occurrence.
                                if (!metaConfigs.contains(msc)) {
                                    MetaServerConfig c = new MetaServerConfig(host, port);
                                    log.debug("Found " + NAME_METASERVER + " " + c.toString());
                                    metaConfigs.add(c);
                                }
                            } else {
                                log.info("Found TCPIPConnection element but name does not include \"Metadata\"");
                            }
                        } catch (ServiceException se) {
                            log.warn("Invalid Metadata Server Configuration", se);
                        }
                    }
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            throw new ServiceException("Missing Metadata Configuration file: " + configPath + "/" + DEFAULT_METACFGFILE);
        } catch (XMLStreamException e) {
            throw new ServiceException("Malformed Metadata Configuration file: " + configPath + "/" + DEFAULT_METACFGFILE, e);
        } finally {
            // The stream is closed even when parsing fails, and an error on close is ignored.
            if (metadataConfigStream != null) {
                try {
                    metadataConfigStream.close();
                } catch (IOException e) {
                }
            }
        }
        return metaConfigs;
    }

    ///////////////////////////////////////////////////////////////////////////
    // closes all the connections created so that ready for new method calls
    ///////////////////////////////////////////////////////////////////////////
    public void close() {
        String cfgString = "unknown";
        if (_cfgConnected != null) {
            cfgString = _cfgConnected.toString();
        }
        log.info("Closing connection to " + cfgString);
        try {

            // Closing is safe to repeat. Once _factory is null, it only logs and resets the
            // fields.
            if (_factory != null) {
                // close
                _factory.closeOMRConnection();

                // clean up everything
                _factory.dispose();
            }
        } catch (Exception e) {
            log.error("Error closing connection to " + cfgString, e);
        } finally {
            // explicitly clean up for garbage collection
            _factory = null;
            _connection = null;
            _iOMI = null;
            // Forces the next getCredentials call to reconnect.
            _connected = false;
        }
    }

    ////////////////////////////////////////////////
    // authdomain = "DefaultAuth"
    // include group logins = true
    ////////////////////////////////////////////////

    public List<Credential> getCredentials() throws OmrException {
        return getCredentials("DefaultAuth", true);
    }
    
    ////////////////////////////////////////////////
    // authdomain = "DefaultAuth"
    ////////////////////////////////////////////////

    public List<Credential> getCredentials(boolean includeGroupLogins) throws OmrException {
        return getCredentials("DefaultAuth", includeGroupLogins);
    }

    ///////////////////////////////////////////////////////////////////////////
    // get all credentials for current user for specific authdomain
    //
    // This method might trigger a connection
    ///////////////////////////////////////////////////////////////////////////

    public List<Credential> getCredentials(String authDomain, boolean includeGroupLogins) throws OmrException {

        // do connect first time and if have disconnected after finding an error

        if (!_connected) {
            connect();
        }

        // the user is identified as username[@domain]
        String username = getUsername();
        
        // for logging
        String msgInfo = "unknown";
        if (_cfgConnected != null) {
            msgInfo = _cfgConnected.toString();
        }
        
        msgInfo = "user: " + username + " authdomain: " + authDomain + " from server:" + msgInfo;

        // _iOMI was set by a successful connect(), either the one above or an earlier one.
        ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
        VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();

        // PrimaryOnly=NO includes group logins
        String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES"; 

        String[][] options = { { "PrimaryOnly", primaryOnlyOpt },
                               { "MaxListLen", "100" },
                               { "IncludeBlankPasswords", "YES" },
                               { "IdentityInfo", "YES" } };

        // get credential handle
        try {
            StringHolder holder = new StringHolder();
            sec.GetCredentials(username, holder);
            String credHandle = holder.value;

            log.debug("Getting credentials for " + msgInfo);
            sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);

        } catch (Exception e) {
            throw new OmrException("Unable to get credentials for " + msgInfo, e);
        }

        // get stored passwords
        String[][] val = output.value;
        List<Credential> credentials = new ArrayList<Credential>();
        // Each row holds the login at index 0, the encoded password at index 1 and the identity
        // name at index 3. The password is kept both as returned and decoded.
        for (String[] element : val) {
            String login = element[0];
            String asisPasswd = element[1];
            String identityName = element[3];
            String decodedPasswd;
            try {
                decodedPasswd = SasPasswordString.decode(element[1]);
            } catch (SasPasswordEncodingException e) {
                log.debug("Unable to get credentials for " + msgInfo, e);
                // At the first password that cannot be decoded, the logins gathered so far are
                // returned and the remaining rows are dropped.
                return credentials;
            }

            Credential cred = new Credential(login, decodedPasswd, asisPasswd, identityName);
            credentials.add(cred);
        }
        return credentials;

    }

    public void setMetaConfigPath(String path) {
        String fullPath = path;
        // A path not ending in "xml" is taken as a directory. For example, "/opt/cfg" becomes
        // "/opt/cfg/metadataConfig.xml". The path must not be null.
        if (!fullPath.endsWith("xml")) {
            fullPath = path + "/" + DEFAULT_METACFGFILE;
        }
        File metadataConfigFile = new File(fullPath);
        if (metadataConfigFile.exists()) {
            log.debug("Setting " + NAME_METACFGFILE + " to " + fullPath);
            cfgpath.set(fullPath);
        } else {
            log.error("Invalid path to " + NAME_METACFGFILE + fullPath );
        }
    }

    public static class Credential {
        public String _username;
        public String _asisPasswd;
        public String _decodedPasswd;
        public String _identityName;

        public Credential(String username, String decodedPasswd, String asisPasswd, String identityName) {
            this._username = username;
            this._decodedPasswd = decodedPasswd;
            this._asisPasswd = asisPasswd;
            this._identityName = identityName;
        }

        @Override
        public String toString() {
            StringBuilder bldr = new StringBuilder();
            bldr.append("user:");
            bldr.append(this._username);
            bldr.append(":");
            bldr.append(this._identityName);
            bldr.append(":");
            return bldr.toString();
        }
    } /* end class Credential */

    public static void usage() {

        log.info(OmrHelper.class.getCanonicalName() + " " + OPT_USAGE);
        log.info(OmrHelper.class.getCanonicalName() + " " + OPT_DOMAIN_USAGE + " " + OPT_TRACE +
                                       " [" + OPT_HOST_USAGE + " " + OPT_PORT_USAGE +
                                       " ] [" + OPT_CFG_USAGE + "]");
    }

    public static void main(String[] args) throws OmrException {

        String configpath = null;
        String authdomain = null;
        String host = null;
        boolean opt_trace = false;
        boolean opt_usage = false;
        int port = -1;

        // options can be an flag only "-help"
        // or name and val ("-port" 8561).
        int argc = 0;
        // Parsing stops at the first missing or empty argument, and later tokens are ignored.
        for (String arg = getCmdArg(args, argc++); !StringUtil.isEmpty(arg); arg = getCmdArg(args, argc++)) {
            String val = null;
            if (OPT_USAGE.equals(arg) || OPT_HELP.equals(arg)) {
                opt_usage = true;
            } else if (OPT_TRACE.equals(arg)) {
                opt_trace = true;
            } else {
                // expect a second arg
                val = getCmdArg(args, argc++);
                if (val == null) {
                    break;
                }
                if (OPT_PORT.equals(arg)) {
                    // A port that is not a number is only logged. The port then stays -1, so any
                    // -host value is dropped and the helper is built from config files alone.
                    try {
                        port = new Integer(val).intValue();
                    } catch (NumberFormatException e) {
                        log.error("bad opt", e);
                    }
                } else if (OPT_HOST.equals(arg)) {
                    host = val;
                } else if (OPT_DOMAIN.equals(arg)) {
                    authdomain = val;
                } else if (OPT_CFG.equals(arg)) {
                    configpath = val;
                }
            }

        }

        // Usage exits before any connection is attempted.
        if (opt_usage) {
            usage();
            System.exit(0);
        }

        OmrHelper omrH = null;
        if (host != null && port > 0) {
            omrH = new OmrHelper(host, port);
        } else {
            omrH = new OmrHelper();
        }

        if (opt_trace) {
            log.setLevel(Level.TRACE);
        }

        if (configpath != null) {
            omrH.setMetaConfigPath(configpath);
        }

        List<Credential> logins = null;
        try {
            logins = omrH.getCredentials(authdomain, true);
        } catch (OmrException e) {
            log.error("Unexpected error in program ", e);
            usage();
        } finally {
            // The connection is released whether or not getCredentials succeeded.
            if (omrH != null) {
                omrH.close();
            }
        }
        // logins stays null after a failure, so no accounts are listed. The exit code is still 0.
        if (logins != null) {
            String username = omrH.getUsername();
            log.info("Found " + logins.size() + " accounts for " + username);
            for (Credential login : logins) {
                log.info(login.toString());
            }
            log.info("End of accounts for " + username);
        }
        System.exit(0);

    }

    /**
     * Returns null past the end of argv, which ends the option loop.
     */
    static String getCmdArg(String argv[], int i) {
        if (argv.length <= i) {
            return null;
        }
        return argv[i];
    }

}
