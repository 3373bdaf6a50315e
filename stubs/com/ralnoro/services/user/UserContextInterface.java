/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * logged-in user.
 */
package com.ralnoro.services.user;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A logged-in user.
 */
public interface UserContextInterface {

    /**
     * @return the user's logins, in order
     */
    List<UserIdentityInterface> getIdentities() throws RemoteException;
}
