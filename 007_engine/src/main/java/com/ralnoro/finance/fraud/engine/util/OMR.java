package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.util.List;

/**
 * Where the engine's credentials are kept on the metadata server: the authentication domain
 * and, optionally, the metadata configuration file that names the server.
 */
public class OMR {
    private String domain = "DefaultAuth";
    private String configPath;

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public void setConfigPath(final String configPath) {
        this.configPath = configPath;
    }

    /** The logins of this user in the domain, group logins included. */
    public List<OmrHelper.Credential> getCredentials() {
        try (OmrHelper helper = new OmrHelper()) {
            if (configPath != null) helper.setMetaConfigPath(configPath);
            return helper.getCredentials(domain, true);
        } catch (OmrException e) {
            throw new IllegalStateException("Could not get the credentials of domain " + domain, e);
        }
    }
}
