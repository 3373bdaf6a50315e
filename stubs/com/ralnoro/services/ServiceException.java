/*
 * Stand-in for outside code: a small working replacement, written from its callers, for the
 * failure of the metadata services.
 */
package com.ralnoro.services;

/**
 * Raised where a metadata service cannot answer.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public ServiceException(String message) {
        super(message);
    }
}
