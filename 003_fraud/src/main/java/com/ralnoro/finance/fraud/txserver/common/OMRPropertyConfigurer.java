package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * A PropertySourcesPlaceholderConfigurer that uses OMR to fetch credentials.
 * If db.pass or tdr.db.pass is not set, the credentials of the domain in
 * omr.authdomain are looked up via OMR (optionally configured by omr.config)
 * and supply db.user/db.pass, tdr.db.user/tdr.db.pass and
 * web.ssl.user/web.ssl.pass for any password not already set.
 * Setting omr.debug to true or 1 enables debug logging.
 */

public class OMRPropertyConfigurer extends PropertySourcesPlaceholderConfigurer {
	public static Logger log = Logger.getLogger(OMRPropertyConfigurer.class);

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		/*
		 * If db.pass or tdr.db.pass is NOT set, look up the credentials in
		 * OMR first; then let the super class do its thing.
		 */
		// properties as defined in configured property files
		Properties result = new Properties();
		try {
			// The file properties are read here, before super runs, so they can decide which
			// credentials are missing.
			loadProperties(result);
		} catch (IOException e) {
			throw new BeanInitializationException("Could not load properties", e);
		}

		String sorpw = result.getProperty("db.pass");
		String tdrpw = result.getProperty("tdr.db.pass");
		String sslpw = result.getProperty("web.ssl.pass");
		String debug = result.getProperty("omr.debug");
		boolean debugit = false;
		// Only the exact strings "true" and "1" enable debug, so "TRUE" does not.
		if (!StringUtil.isEmpty(debug) && ("true".equals(debug) || "1".equals(debug))) {
			debugit = true;
		}
		if (debugit) {
			log.setLevel(Level.DEBUG);
		}
		// OMR is consulted when either database password is empty. An empty SSL password alone
		// does not trigger a lookup.
		if (StringUtil.isEmpty(sorpw) || StringUtil.isEmpty(tdrpw)) {
			String omrdomain = result.getProperty("omr.authdomain");

			String omrconfig = result.getProperty("omr.config");
			String sordbuser = result.getProperty("db.user");
			String tdrdbuser = result.getProperty("tdr.db.user");
			String sslUser = result.getProperty("web.ssl.user");

			Level logLevel = (debugit) ? Level.DEBUG : Level.INFO;
			try (OmrHelper omr = new OmrHelper(logLevel);) {
				// an unresolved "@...@" token means no config path was set
				if (!StringUtil.isEmpty(omrconfig)) {
					if (!(omrconfig.startsWith("@") && omrconfig.endsWith("@"))) {
						log.debug("creating OMRHelper using config " + omrconfig);
						omr.setMetaConfigPath(omrconfig);
					}
				}

				String username = omr.getUsername();

				String usermsg = "userid=" + username + " domain=" + omrdomain + " sorid=" + sordbuser + " tdrid="
						+ tdrdbuser;
				log.debug("Searching for credentials for " + usermsg);

				Properties additionalProperties = new Properties();

				List<OmrHelper.Credential> credentials = null;
				try {
					credentials = omr.getCredentials(omrdomain, true);
				} catch (OmrException omrError) {
					throw new BeanInitializationException("Could not get credentials for " + usermsg, omrError);
				}

				// On this path the placeholders are resolved from the file properties alone.
				if (credentials == null || credentials.isEmpty()) {
					log.error("No credentials returned from OMR for " + usermsg);
					super.postProcessBeanFactory(beanFactory);
					return;
				}
				log.debug(credentials.size() + " credentials retrieved for " + usermsg);

				// The SOR test runs first, then TDR, then SSL, so a credential fitting several is
				// used only for the first. A credential matches by configured user name plus an
				// identity containing the kind. If no user is configured, the identity must
				// contain "TAS SOR", "TAS TDR" or "TAS SSL". A later match overwrites an earlier
				// one of the same kind.
				for (OmrHelper.Credential cred : credentials) {
					log.debug("looking at credential " + cred.toString());
					if ((cred._username.equals(sordbuser) && cred._identityName.contains("SOR"))
							|| (sordbuser == null && cred._identityName.contains("TAS SOR"))) {
						// credential for sor
						log.debug("found SOR credential " + cred.toString());
						if (!StringUtil.isEmpty(sorpw)) {
							log.debug("ignoring SOR credential since a password was found in properties");
						} else {
							additionalProperties.setProperty("db.user", cred._username);
							additionalProperties.setProperty("db.pass", cred._decodedPasswd);
						}
					} else if ((cred._username.equals(tdrdbuser) && cred._identityName.contains("TDR"))
							|| (tdrdbuser == null && cred._identityName.contains("TAS TDR"))) {
						// credential for tdr
						log.debug("found TDR credential " + cred.toString());
						if (!StringUtil.isEmpty(tdrpw)) {
							log.debug("ignoring TDR credential since a password was found in properties");
						} else {
							additionalProperties.setProperty("tdr.db.user", cred._username);
							additionalProperties.setProperty("tdr.db.pass", cred._decodedPasswd);
						}
					} else if ((cred._username.equals(sslUser) && cred._identityName.contains("SSL"))
							|| (sslUser == null && cred._identityName.contains("TAS SSL"))) {
						// credential for ssl
						log.debug("found SSL credential " + cred.toString());
						if (!StringUtil.isEmpty(sslpw)) {
							log.debug("ignoring SSL credential since a password was found in properties");
						} else {
							additionalProperties.setProperty("web.ssl.user", cred._username);
							additionalProperties.setProperty("web.ssl.pass", cred._decodedPasswd);
						}

					}
				}
				// These become the configurer's local properties, which the superclass merges with
				// the file properties; they win over the files' empty passwords.
				setProperties(additionalProperties);
				setLocalOverride(true);
			}
		} else {
			log.debug("using credentials from property settings");
		}
		// This runs after the OMR lookup so that looked-up values are present when placeholders
		// are resolved.
		super.postProcessBeanFactory(beanFactory);
	}
}
