/*
 * Stand-in for outside code: an in-memory user that holds the logins that a caller puts in, in
 * place of the user of a login session.
 */
package com.ralnoro.services.user;

import java.util.ArrayList;
import java.util.List;

/**
 * A user whose logins are held in memory.
 */
public class MemoryUserContext implements UserContextInterface {

    private final List<UserIdentityInterface> _identities = new ArrayList<UserIdentityInterface>();

    /**
     * Adds a login.
     *
     * @param domain the authentication domain's name
     * @param principal the user name
     * @param credential the password
     */
    public void addIdentity(final String domain, final String principal, final String credential) {
        _identities.add(new UserIdentityInterface() {
            @Override
            public String getDomain() {
                return domain;
            }

            @Override
            public Object getPrincipal() {
                return principal;
            }

            @Override
            public Object getCredential() {
                return credential;
            }
        });
    }

    @Override
    public List<UserIdentityInterface> getIdentities() {
        return _identities;
    }
}
