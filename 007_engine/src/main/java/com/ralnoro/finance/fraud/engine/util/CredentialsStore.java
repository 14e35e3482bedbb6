/*
 * Holds at most one credential per UserType in an array indexed by the enum ordinal. Rows of
 * [type, user, password] come either as a String[][] or from a text file parsed into such rows.
 * getCredentials fails with ConfigurationException when a slot is empty. After construction, the
 * SSL entry's decoded password is copied into the javax.net.ssl.keyStorePassword system property
 * unless that property is already set.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.PostConstruct;

public class CredentialsStore {
    /**
     * The type string must exactly match a UserType constant name, or valueOf throws
     * IllegalArgumentException.
     */
    private static class Credentials extends OmrHelper.Credential {
        final UserType type;

        @ConstructorProperties({ "type", "userid", "password" })
        public Credentials(String type, String userid, String password) {
            super(userid, password, "", "");
            this.type = UserType.valueOf(type);
        }
    }

    /**
     * Has one slot per UserType constant. Subclasses fill it directly.
     */
    protected final OmrHelper.Credential[] credentialsByType = new OmrHelper.Credential[UserType.values().length];

    public void setCredentials(String[][] credentials) {
        for (String[] creds : credentials) {
            if (creds.length != 3) {
                // Rows before the bad one have already been stored when this is thrown.
                throw new ConfigurationException(Arrays.toString(creds) + " is not of length 3 ([type, user, password])");
            }
            Credentials c = new Credentials(creds[0], creds[1], creds[2]);
            // A later row for the same type overwrites an earlier one.
            credentialsByType[c.type.ordinal()] = c;
        }
    }

    public void setCredentialsFile(String file) throws IOException {
        ArrayList<String[]> list = new ArrayList<String[]>();

        FileReader r = new FileReader(file);
        try {
            BufferedReader br = new BufferedReader(r);
            String s;
            while ((s = br.readLine()) != null) {
                s = s.trim();
                // skip blank lines and comments; fields are separated by commas or whitespace
                if (!s.isEmpty() && !s.startsWith("#")) {
                    // For example, "SSL, user1 pw1" splits into [SSL, user1, pw1]. A password
                    // containing spaces yields more than three fields and is rejected.
                    list.add(s.split("(\\s*,\\s*|\\s+)"));
                }
            }
            br.close();
        }
        finally {
            r.close();
        }

        // Rows are applied only after the whole file is read, so a read failure leaves the store
        // unchanged.
        setCredentials(list.toArray(new String[list.size()][]));
    }

    public void setCredentials(Credentials creds) {
        credentialsByType[creds.type.ordinal()] = creds;
    }

    public OmrHelper.Credential getCredentials(UserType type) {
        OmrHelper.Credential rv = credentialsByType[type.ordinal()];
        if (rv == null)
            throw new ConfigurationException("Credentials for " + type + " not found");
        return rv;
    }

    @PostConstruct
    protected void setSslKeyStorePasswordSystemProperty() {
        String key = "javax.net.ssl.keyStorePassword";

        OmrHelper.Credential c = credentialsByType[UserType.SSL.ordinal()];
        // A property that is already set wins over the stored SSL credential.
        if (System.getProperty(key) == null && c != null) {
            System.setProperty(key, c._decodedPasswd);
        }
    }
}
