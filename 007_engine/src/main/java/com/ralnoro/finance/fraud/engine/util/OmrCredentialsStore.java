/*
 * Adds a fallback source of credentials once the object is constructed. If no slot was filled by
 * configuration, it reads credentials from an OMR object. Each credential goes to the UserType
 * whose domain-prefixed group name equals its identity name.
 */
package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

public class OmrCredentialsStore extends CredentialsStore {
    private final OMR omr = new OMR();

    private Map<String, UserType> identities = new HashMap<String, UserType>();

    @PostConstruct
    private void fetch() {
        String domain = omr.getDomain();

        // For domain D, the JMX key is "D OSE JMX GRP".
        identities.put(domain + " OSE JMX GRP", UserType.JMX);
        identities.put(domain + " OSE MEH", UserType.MEH);
        identities.put(domain + " OSE SOR GRP", UserType.SOR);
        identities.put(domain + " OSE MQ SSL GRP", UserType.SSL);
        identities.put(domain + " OSE TDR GRP", UserType.TDR);
        identities.put(domain + " OSE JMS GRP", UserType.JMS);

        // Expects exactly one identity per UserType. This is checked only when assertions are
        // enabled.
        assert identities.size() == credentialsByType.length;

        // if any credentials are found, don't go any further
        for (OmrHelper.Credential c : credentialsByType)
            if (c != null)
                return;

        for (OmrHelper.Credential cred : omr.getCredentials()) {
            UserType type = identities.get(cred._identityName);
            // Identities not in the map are skipped, and the first credential for a type beats
            // later ones.
            if (type != null && credentialsByType[type.ordinal()] == null) {
                credentialsByType[type.ordinal()] = cred;
            }
        }
        // Applies the key-store password property using the SSL credential fetched here.
        setSslKeyStorePasswordSystemProperty();
    }

    // getters/setters for bean
    public Map<String, UserType> getIdentities() {
        return identities;
    }

    /**
     * fetch adds its six entries to whichever map is set at that point.
     */
    public void setIdentities(Map<String, UserType> map) {
        this.identities = map;
    }

    public OMR getOmr() {
        return omr;
    }
}
