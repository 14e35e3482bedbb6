/*
 * Spring-managed base configuration that takes server settings from property placeholders: enabled
 * connector types, ports, SSL flags, data and home paths, keystore settings, plugin class names
 * and cipher suites. Several setters have side effects. The keystore setters copy non-empty values
 * into JVM-wide javax.net.ssl system properties, and setPlugins loads and instantiates classes by
 * name. Protected helpers give subclasses upper-casing, wildcard inclusion and exclusion matching,
 * and an emptiness test. Subclasses supply init, which is expected to prepare state such as the
 * schema registry, and getDefaultSchemaName. The plugin list, registry and mapper are transient
 * and are not part of Java serialization.
 */
package com.ralnoro.finance.fraud.analysis.components;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public abstract class BaseConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String WILDCARD = "*";
	/**
	 * The SpEL expression splits on commas without trimming, so "a, b" yields "a" and " b", and a
	 * padded entry never matches a type name.
	 */
	@Value("#{'${server.connector.types.txt}'.split(',')}")
	private List<String> connectorTypes;
	@Value("${web.port.txt}")
	private int port;
	private boolean ssl;
	private boolean rtmSsl;
	@Value("${server.data.txt}")
	private String serverDataPath;
	@Value("${server.home.txt}")
	private String serverHomePath;
	@Value("${netty.rtm.port.txt}")
	private int rtmPort;

	/*Required system properties */
    /** keystore user name */
    
    private String keyStoreUser;
    /** keys store password */
    private String keysStorePassword;
    /** keystore file location */
    private String keyStore;
    /** trust store file location */
    private String trustStore;
    /** cipher suites */
    private List<String> cipherSuites;
	private transient List<IPlugin> plugins;
	/**
	 * volatile because it is set once and can be read from other threads.
	 */
	private volatile boolean startedConnector = false;
	private transient SchemaRegistry registry;
	private final transient ObjectMapper mapper = new ObjectMapper();
	
	public void setStartedConnector() {
		this.startedConnector = true;
	}
	
	public boolean isStartedConnector() {
		return this.startedConnector;
	}
	
	public int getRtmPort() {
		return rtmPort;
	}

	/**
	 * Call this during initialisation to ensure that all properties are set 
	 * up
	 */
	public abstract void init();
	
	public void setRtmPort(int rtmPort) {
		this.rtmPort = rtmPort;
	}
	
	//Getters and setters
	public int getPort() {
		return port;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	public boolean isRtmSsl() {
		return rtmSsl;
	}

	/**
	 * Defaults to false when the property is absent.
	 */
	@Value("${netty.rtm.ssl.txt:false}")
	public void setRtmSsl(boolean ssl) {
		this.rtmSsl = ssl;
	}
	
	public boolean isSsl() {
		return ssl;
	}

	@Value("${web.ssl.txt}")
	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	/**
	 * Always returns a new list, which is empty for null or empty input. Uses the default locale's
	 * upper-casing.
	 */
	protected List<String> upCaseFields(List<String> fields) {
		List<String> ret = new ArrayList<String>();

		if (fields != null && !fields.isEmpty()) {
			for (String field : fields) {
				ret.add(field.toUpperCase());
			}
		}

		return ret;
	}
	
	/**
	 * @return the connectorTypes
	 */
	public List<String> getConnectorTypes() {
		return connectorTypes;
	}

	/**
	 * @return true if the connector type or the wildcard is configured
	 */
	public boolean isConnectorTypeEnabled(ConnectorType type) {
		boolean ret = false;
		// Type names must match exactly. For example, [http] enables only the type whose typeName
		// is "http", and ["*"] enables every type.
		if (connectorTypes.contains(BaseConfiguration.WILDCARD) || connectorTypes.contains(type.typeName())) {
			ret = true;
		}

		return ret;
	}

	protected boolean checkInclusionAndExclusion(String name, List<String> inclusions, List<String> exclusions) {
		boolean ret = false;
		
 		// A null name is never included. A name listed explicitly is included even if also
 		// excluded. Exclusions only narrow the wildcard, so with inclusions ["*"] and exclusions
 		// ["B"], "A" is included and "B" is not.
 		if (name != null) {
			if (inclusions.contains(name)) {
				ret = true;
			}
			
			if (inclusions.contains(BaseConfiguration.WILDCARD) &&
					!exclusions.contains(name)) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	@Value("#{'${plugins.txt}'.split(',')}")
	public void setPlugins(List<String> plugins) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Each call appends to the existing list rather than replacing it.
		if (this.plugins == null) {
			this.plugins = new ArrayList<IPlugin>();
		}
		
		for (String plugin : plugins) {
			@SuppressWarnings("unchecked")
			Class<IPlugin> clazz = (Class<IPlugin>) Class.forName(plugin);
			// Each class needs an accessible no-argument constructor. Loading or instantiation
			// errors propagate and fail the injection. An empty property splits to [""], which
			// Class.forName rejects.
			IPlugin pluginInstance = clazz.newInstance();
			this.plugins.add(pluginInstance);
		}
	}
	
	public List<IPlugin> getPlugins() {
		return this.plugins;
	}
	
	protected boolean isEmpty(List<String> list) {
		// Only the first entry is checked, so ["", "x"] counts as empty and ["x", ""] does not.
		boolean ret = true;
		
		if (!list.isEmpty()) {
			/*a list whose first entry is empty counts as empty*/
			if (!list.get(0).isEmpty()) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	public ObjectMapper getMapper() {
	    return this.mapper;
	}
	
	public SchemaRegistry getRegistry() {
        return registry;
    }

    protected void setRegistry(SchemaRegistry registry) {
        this.registry = registry;
    }
    
    public String getServerDataPath() {
        return serverDataPath;
    }

    public boolean mkServerDataPath() {
        // Returns true only when this call created the directory. It returns false both when the
        // directory already exists and when mkdirs fails.
        boolean ret = false;
        File indexLocationFile = new File(getServerDataPath());
        if (!indexLocationFile.exists()) {
            ret = indexLocationFile.mkdirs();
        }
        
        return ret;
    }
    
    public void setServerDataPath(final String serverDataPath) {
        this.serverDataPath = serverDataPath;
    }
    
    public String getServerHomePath() {
    	return this.serverHomePath;
    }
    
    public void setServerHomePath(final String serverHomePath) {
    	this.serverHomePath = serverHomePath;
    }

    public String getKeyStoreUser() {
		return keyStoreUser;
	}

	@Value("${web.ssl.user:}")
	public void setKeyStoreUser(String keyStoreUser) {
		this.keyStoreUser = keyStoreUser;
	}

	public String getKeysStorePassword() {
		return keysStorePassword;
	}

	/**
	 * The annotation supplies a default when the property is absent. The same value becomes both
	 * the keystore and the truststore password.
	 */
	@Value("${web.ssl.pass:changeit}")
	public void setKeysStorePassword(String keysStorePassword) {
		this.keysStorePassword = keysStorePassword;
		
		/* Set the password to the keystore */
		if (keysStorePassword != null && !keysStorePassword.isEmpty()) {
			System.setProperty("javax.net.ssl.keyStorePassword", keysStorePassword);
			System.setProperty("javax.net.ssl.trustStorePassword", keysStorePassword);
		}
	}

	public String getKeyStore() {
		return keyStore;
	}

	@Value("${web.ssl.keystore.file:}")
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
		/* Set keystore */
		if (keyStore != null && !keyStore.isEmpty()) {
			// This JVM-wide property affects default SSL contexts created after this point, not
			// only this component.
			System.setProperty("javax.net.ssl.keyStore", keyStore);
		}
	}

	public String getTrustStore() {
		return trustStore;
	}

	@Value("${web.ssl.truststore.file:}")
	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
		/* Set truststore */
		if (trustStore != null && !trustStore.isEmpty()) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}

	public List<String> getCipherSuites() {
		// Callers get null rather than an empty list when no suites are configured.
		if (cipherSuites != null && !cipherSuites.isEmpty()) {
			return cipherSuites;
		} else {
			return null;
		}
		
	}

	@Value("#{'${web.ssl.ciphersuites:}'.split(',')}")
	public void setCipherSuites(List<String> cipherSuites) {
		// An unset property splits to [""]. Because all-blank lists are ignored, the field then
		// stays null and getCipherSuites returns null.
		boolean ifAllEmpty = true;
		
		if (cipherSuites != null) {
			/* check if list is empty */
			for (String suite : cipherSuites) {
				if (!suite.isEmpty()) {
					ifAllEmpty = false;
				}
			}
		}
		
		if (!ifAllEmpty) {
			//Only set if the list contains an actual element
			this.cipherSuites = cipherSuites;
		}
	}
	
	public abstract String getDefaultSchemaName();
}
