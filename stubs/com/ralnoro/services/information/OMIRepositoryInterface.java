/*
 * Stand-in for outside code: a small working replacement, written from its callers, for the
 * metadata repository.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A metadata repository.
 */
public interface OMIRepositoryInterface {

    /**
     * @param filter names the type of the objects wanted
     * @return the objects of the filter's type
     */
    <T> List<T> search(Filter filter) throws ServiceException, RemoteException;
}
