/*
 * Keeps one credential per UserType in an array indexed by the type's ordinal, and returns it by
 * type on request. setCredentialsFile parses each line into a field array and passes all of them
 * to setCredentials, which builds Credentials objects and stores each in its type's slot. A later
 * entry for a type replaces an earlier one. After construction, the PostConstruct hook copies the
 * SSL credential's password into the key store password system property unless that property is
 * already set.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper.Credential;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;

public class CredentialsStore {

	/**
	 * Pairs a credential with its UserType; the type text must match an enum constant name
	 * exactly, or valueOf throws IllegalArgumentException.
	 */
	private static class Credentials extends OmrHelper.Credential {
		final UserType type;

		@ConstructorProperties({"type", "userid", "password"})
		public Credentials(String type, String userid, String password) {
			super(userid, password, "", "");
			this.type = UserType.valueOf(type);
		}
	}

	protected final Credential[] credentialsByType;
	protected final Logger logger = Logger.getLogger(getClass());
		

	public CredentialsStore() {
		// One slot per UserType constant; each slot stays null until a credential of that type is
		// stored.
		credentialsByType = new Credential[UserType.values().length];
	}

	public void setCredentials(String[][] credentials) {
		for (String[] creds : credentials) {
			// Rejects rows that are too short or too long, so a password containing a comma or
			// whitespace fails here.
			if (creds.length != 3)
				throw new ConfigurationException(Arrays.toString(creds) + " is not of length 3 ([type, user, password])");
			final Credentials c = new Credentials(creds[0], creds[1], creds[2]);
			credentialsByType[c.type.ordinal()] = c;
		}
	}

	public void setCredentialsFile(String file) throws IOException {
		final File f = new File(file);
		final String path = f.getAbsolutePath();

		logger.debug("loading credentials from '" + path + "'");

		ArrayList<String[]> list = new ArrayList<>();

		try (FileReader r = new FileReader(f); BufferedReader br = new BufferedReader(r)) {
			String s;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				// Blank lines and lines starting with # are skipped.
				if (s.isEmpty() || s.startsWith("#")) continue;

				// fields are separated by commas or whitespace
				list.add(s.split("(\\s*,\\s*|\\s+)"));
			}
		}

		logger.info(list.size() + " credentials loaded from '" + path + "'");

		// A line such as "SSL, bob secret" becomes [SSL, bob, secret]; rows are checked only in
		// setCredentials, after the count has already been logged.
		setCredentials(list.toArray(new String[list.size()][]));
	}

	public void setCredentials(Credentials creds) {
		credentialsByType[creds.type.ordinal()] = creds;
	}

	public Credential getCredentials(UserType type) {
		Credential credential = credentialsByType[type.ordinal()];
		// A type that was never loaded fails here, at lookup, rather than when the credentials are
		// loaded.
		if (credential == null)
			throw new ConfigurationException("Credentials for " + type + " not found");

		return credential;
	}

	@PostConstruct
	protected void setSslKeyStorePasswordSystemProperty() {
		final String key = "javax.net.ssl.keyStorePassword";
		final Credential sslCredential = credentialsByType[UserType.SSL.ordinal()];

		// A value already set, for example on the JVM command line, is kept; if no SSL credential
		// was loaded, nothing changes.
		if (System.getProperty(key) == null && sslCredential != null)
			System.setProperty(key, sslCredential._decodedPasswd);
	}
}
