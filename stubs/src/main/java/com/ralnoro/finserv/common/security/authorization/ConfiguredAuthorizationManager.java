package com.ralnoro.finserv.common.security.authorization;

import java.util.List;

/**
 * Stand-in for the product's sign-in and authorization service (not in the repository): every
 * request is made by one configured user, who holds the configured privileges.
 */
public class ConfiguredAuthorizationManager implements AuthorizationManager {
    private final long userId;
    private final List<String> privileges;

    public ConfiguredAuthorizationManager(long userId, List<String> privileges) {
        this.userId = userId;
        this.privileges = privileges;
    }

    @Override
    public long getUserID() {
        return userId;
    }

    @Override
    public boolean isAuthorizedForPrivilege(String privilege) {
        return privileges.contains(privilege);
    }
}
