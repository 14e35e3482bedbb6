package com.ralnoro.finance.fraud.engine.jmx;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Lets a JMX client in only with the engine's JMX user name and password.
 */
public class Authenticator implements JMXAuthenticator {
    private final String user;
    private final String password;

    public Authenticator(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * @param credentials the user name and password, as a String[2]
     * @throws SecurityException for anything else
     */
    @Override
    public Subject authenticate(final Object credentials) {
        if (!(credentials instanceof String[]) || ((String[])credentials).length != 2) {
            throw new SecurityException("credentials must be a user name and a password");
        }
        final String[] c = (String[])credentials;
        if (!user.equals(c[0]) || !password.equals(c[1])) {
            throw new SecurityException("wrong user name or password");
        }
        return new Subject(true, Collections.singleton(new JMXPrincipal(c[0])), Collections.emptySet(), Collections.emptySet());
    }
}
