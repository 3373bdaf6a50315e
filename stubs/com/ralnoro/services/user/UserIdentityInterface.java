/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * user's login in one authentication domain.
 */
package com.ralnoro.services.user;

/**
 * A user's login in one authentication domain.
 */
public interface UserIdentityInterface {

    /**
     * @return the authentication domain's name
     */
    String getDomain();

    /**
     * @return the user name of the login
     */
    Object getPrincipal();

    /**
     * @return the password of the login
     */
    Object getCredential();
}
