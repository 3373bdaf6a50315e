/*
 * Stand-in for outside code: a small working replacement, written from its callers, for a
 * login session.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

/**
 * A login session.
 */
public interface SessionContextInterface {

    /**
     * @return the user logged in
     */
    UserContextInterface getUserContext() throws RemoteException;
}
