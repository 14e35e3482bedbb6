package com.ralnoro.finserv.common.security.authorization;

/**
 * The signed-in user of a request and what that user may do.
 */
public interface AuthorizationManager {

    long getUserID();

    boolean isAuthorizedForPrivilege(String privilege);
}
